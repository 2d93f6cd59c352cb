package com.dalnevan.util;

import java.io.BufferedOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.Writer;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Stack;

import javax.crypto.Cipher;

/**
 * Object Outputter.
 * This class helps dump a full object description, with all of its fields and their values,
 * into a PrintStream or a Writer or an OutputStream or a String.<br>
 * <br>
 * The usual way to use it is: {@code ObjOut.to(file).dump(obj)} but there are several other
 * ways to use the class. It supports:<br>
 * <ul>
 * <li>Pruning some fields.</li>
 * <li>Including static fields.</li>
 * <li>Skipping output of some objects.</li>
 * <li>Specifying arbitrary output stream.</li>
 * <li>Using text or html output.</li></ul><br>
 * <br>
 * The target output format is handled by an {@link ObjOut.OutputDriver}.
 * @see #to(PrintStream, boolean)
 * @see #to(Writer, boolean)
 * @see #to(File)
 * @see #to(String)
 * @see #toString(Object)
 * @see #toString(Object, int)
 * @see #html()
 * @see #text()
 * @see #dump(Object...)
 * @see #dumpField(Object, String)
 */
public class ObjOut
    {
    /**
     * Kept per instance because BLINDREFS consults this instance's pruning rules. It must be
     * cleared whenever pruningRules change.
     */
    protected final HashMap<Class<?>,Handler> knownHandlers=new HashMap<Class<?>,Handler>(1000);
    /**
     * Static and shared by all instances. The cached arrays depend on neither pruning nor
     * includeStatic; static fields are filtered later, in REFS.drillDown.
     */
    protected static final HashMap<Class<?>,Field[]> knownFields=new HashMap<Class<?>,Field[]>(1000);

    /**
     * Rules to exclude by replace value being {@code true} or include in exclusion by replace value being {@code false}.
     * Rules are (package) prefixes; String representation is: "(-|){package.prefix},{...repeat...}".
     */
    protected ArrayList<Pair<String,Boolean>> pruningRules;

    /**
     * Where to output to.
     */
    protected PrintStream ps=System.out;

    /**
     * Whether {@link #ps} has to be closed when the dump ends or when the target is changed.
     */
    protected boolean mustClose=false;

    /**
     * Maximum level of nesting.
     */
    protected int maxLevel=15;

    /**
     * Whether to include static fields in the output.
     */
    protected boolean includeStatic=false;

    /**
     * Map of objects seen, mapping object
     * to assigned Object ID inside the output file.
     */
    protected IdentityHashMap<Object,Integer> seen=new IdentityHashMap<Object,Integer>(5000);

    /**
     * Map of equalities.
     * It maps an Object to itself; see {@link #checkEqualities(Class, Object)}.
     * Used to report objects that are equal to an object already output.
     */
    protected HashMap<Object,Object> equs=new HashMap<Object,Object>(500);

    /**
     * Current depth of object nesting as we traverse the tree.
     */
    protected int level=0;

    /**
     * Maximum level of nesting reached during the last dump.
     */
    protected int maxLevelReached=-1;

    /**
     * Number of times the specified maximum level was exceeded during the last dump.
     */
    protected int numLevelExceeded=0;

    /**
     * Number of exceptions met during the last dump.
     */
    protected int numExceptions=0;

    /**
     * Output driver for the target format.
     * @see OutputDriver#rawPrintValue(Class, Object)
     */
    protected OutputDriver odrv=new OutputDriver();

    public ObjOut ()
        {
        // The defaults are added first, and the first matching rule wins. A later
        // prune("+java.util") therefore cannot unprune java.util classes unless resetPruning() is
        // called first.
        pruningRules=new ArrayList<Pair<String,Boolean>>();
        // by default exclude fields whose type is in the java.* or javax.* package
        pruningRules.add(new Pair<String,Boolean> ("java.",Boolean.TRUE));
        pruningRules.add(new Pair<String,Boolean> ("javax.",Boolean.TRUE));
        }

    /**
     * Clears any fields pruned up to now.
     * @return this
     */
    public ObjOut resetPruning ()
        {
        pruningRules.clear();

        // handlers depend on the pruning rules
        knownHandlers.clear();

        return this;
        }

    /**
     * Prune a list of class name prefixes: matching objects will not be '<strong>drilled down</strong>'.
     * String is '{@code Sxxxx(,Syyyy)*}' where S is a sign character that is always stripped:
     * entries whose sign is '-' are pruned, any other sign excludes them from pruning.
     * <br>
     * @return this
     * @see #resetPruning()
     */
    public ObjOut prune (String prunings)
        {
        boolean val;
        char c;
        // The first character of each entry is always dropped as the sign. Only '-' prunes; any
        // other sign marks an exemption. An empty entry, as in "-a,,-b", makes charAt throw
        // StringIndexOutOfBoundsException, and null prunings throws NullPointerException.
        for (String s:prunings.split(","))
            {
            c=s.charAt(0);
            val=c=='-';
            pruningRules.add(new Pair<String,Boolean> (s.substring(1),val));
            }

        // handlers depend on the pruning rules
        knownHandlers.clear();

        return this;
        }

    /**
     * Includes '<strong>static</strong>' fields in the dump output;
     * by default they are not included.
     * @return this
     * @see #noStatics()
     */
    public ObjOut statics ()
        {
        includeStatic=true;
        return this;
        }

    /**
     * Static fields not included
     * .. this is the default.
     * This method prevents '<strong>static</strong>' fields
     * from being included in the dump output.
     * @return this
     * @see #statics()
     */
    public ObjOut noStatics ()
        {
        includeStatic=false;
        return this;
        }


    /**
     * Outputs to the user provided stream rather than to stdout.
     * @param out PrintStream to use; if {@code null} nothing is output.
     * @param dclose  whether to close {@code out} when done
     * @return this
     *
     */
    public ObjOut to (PrintStream out, boolean dclose)
        {
        // The previous stream is closed only if it was handed over with close=true.
        if (mustClose) if (ps!=null) ps.close(); // has the effect of closing the stream passed to us
        ps=out;
        mustClose=dclose;
        return this;
        }


    /**
     * Outputs to a Writer by use of an intermediary OutputStream.
     * Characters are encoded as UTF-8.
     * We do NOT call flush in the OutputStream upon byte write.
     * @param out Writer to use
     * @param close whether to close {@code out} when done
     * @return ObjOut which you should store and then {@link #dump(Object...)} on
     * @see #to(PrintStream, boolean)
     */
    public static ObjOut to (final Writer out, boolean close)
        {
        // The PrintStream is set to null first so that the default System.out is never closed,
        // then replaced below.
        ObjOut objo=new ObjOut().to((PrintStream)null,false);
        try
            {
            OutputStream out2=new OutputStream()
                {
                @Override
                public final void write (final byte[] b, final int off, final int len) throws IOException
                    {
                    // Each chunk of bytes from the PrintStream is decoded as UTF-8 and passed on
                    // as a String.
                    out.write(new String(b, off, len, "UTF-8"));
                    }


                @Override
                public final void write (final int b) throws IOException
                    {
                    // A single byte is passed to the Writer as a char value.
                    out.write(b);
                    }
                };

            // we ignore UTF-8 being not supported, which could never occur
            objo.ps=new PrintStream(out2,false,"UTF-8"); // no autoflush
            objo.mustClose=close;
            }
        catch (IOException e)
            {
            ; // never happens
            }
        return objo;
        }


    /**
     * Outputs to an OutputStream.
     * @param out OutputStream to use; wrapped in a PrintStream using UTF-8 as character encoding.
     * @param close whether to close {@code out} when done
     * @return ObjOut which you should store and then {@link #dump(Object...)} on
     * @see #to(PrintStream, boolean)
     */
    public static ObjOut to (OutputStream out, boolean close)
        {
        ObjOut objo=new ObjOut().to((PrintStream)null,false);
        try
            {
            objo.ps=new PrintStream(out,false,"UTF-8"); // no autoflush
            objo.mustClose=close;
            }
        catch (IOException e)
            {
            ; // never happens
            }
        return objo;
        }


    /**
     * Outputs to File by extending {@link #to(PrintStream, boolean)}
     * @return ObjOut outputting to File
     * @see #to(PrintStream, boolean)
     */
    public static ObjOut to (File out)
        {
        // On failure to open the file, this returns an ObjOut whose ps is null. dump() then
        // outputs nothing and returns "skipped outputting".
        ObjOut objo=new ObjOut().to((PrintStream)null,false);
        try
            {
            // close=true, so the file is closed at the end of the first dump and output reverts to
            // System.out.
            return ObjOut.to(new BufferedOutputStream(new FileOutputStream(out)),true);
            }
        catch (IOException ioe)
            {
            return objo; // like to(null, false)
            }
        }


    /**
     * Outputs to File by extending {@link #to(File)}
     * @return ObjOut outputting to File
     * @see #to(PrintStream, boolean)
     */
    public static ObjOut to (String out)
        {
        return to(new File(out));
        }

    /**
     * Objects 'to be skipped'; they will have an ID assigned, so that later they are output as already seen references only.
     * Note that {@link #dump(Object...)} clears the objects seen; use {@link #dumpWithMem(boolean, Object...)}
     * with {@code false} to keep the skipped objects.
     * @param objects objects to skip ({@code null} is skipped with no other effect)
     * @return this
     */
     public ObjOut skip (Object... objects)
        {
        if ((objects!=null)&&(objects.length>0))
            {
            for (Object o:objects)
                {
                // Assigning an id makes a later dump print only "@id@[seen]" for this object.
                // dump() clears these ids; only dumpWithMem(false, ...) keeps them.
                if (o!=null) assignOrRetrieveOid(o); // prevent expansion but nothing more
                }
            }
        return this;
        }


    /**
     * The MAIN method for this class.
     * It dumps to the stream specified by the user (through {@link #to(PrintStream, boolean)})
     *  or stdout the tree representation of the given objects, starting with fresh object ids.
     * @param obj simply whatever you want
     * @return a summary line, or "skipped outputting" when nothing was output.
     * @see #dumpWithMem(boolean, Object...)
     * @see #skip(Object...)
     * @see #to(PrintStream, boolean)
     */
    public String dump (Object... obj)
        {
        return dumpWithMem(true,obj);
        }


    /**
     * Dumps the object(s) as the tree to the stream.
     * If called with {@code true} as {@code dumpWithMem} parameter the former object ids are cleared;
     * with {@code false} objects already seen (e.g. through {@link #skip(Object...)}) will only be reported
     * as '@id@[seen]'.
     *
     * @param obj Simply whatever you want to be reported;
     *            if {@code null} or empty nothing is output.
     * @return a summary line, or "skipped outputting" when nothing was output.
     * @see #skip(Object...)
     * @see #dump(Object...)
     * @see #to
     */
    public String dumpWithMem (boolean dumpWithMem, Object... obj)
        {
        if ((ps!=null)&&(obj!=null)&&(obj.length>0))
            {
            // With true, ids restart at 1 and the equs map is cleared along with them.
            if (dumpWithMem) // if <dumpWithMem>, this is a fresh start -> from objid=1 !
                {
                seen.clear();
                if (equs!=null) equs.clear();
                }
            maxLevelReached=-1;
            numLevelExceeded=0;
            numExceptions=0;

            try
                {
                odrv.begin();
                for (int a=0; a<obj.length; a++)
                    {
                    // Each top-level object starts at indentation level 0 and is named by its 1-based
                    // position: "1", "2", ...
                    this.level=0; // good start for outputting an array...
                    dump(String.valueOf(a+1),null,obj[a],true);
                    }
                odrv.end();
                }
            finally
                {
                // After closing, output goes to System.out, so a second dump on the same ObjOut prints
                // to stdout.
                if (mustClose)
                    {
                    ps.close();
                    ps=System.out;
                    mustClose=false;
                    }
                }

            // Example result: "3 objects seen, maxLevel=2 (0 exceeded) exceptions=0".
            return seen.size()+" objects seen, maxLevel="+maxLevelReached+" ("+numLevelExceeded+" exceeded) exceptions="+numExceptions;
            }
        return "skipped outputting";
        }


    /**
     * Dumps the value of a named field of an {@code Object}.
     * @param o where to seek for field name
     * @param fieldName what to seek
     * @return the dump summary of the first field found with that name (fields are sorted by name),
     *         or "** no such field **".
     */
    public String dumpField (Object o, String fieldName)
        {
        try
            {
            // Uses the uncached field list, which includes static fields and superclass fields. A
            // null o throws here, is caught, and yields "** no such field **".
            for (Field field:rawGetFieldsFor(o,o.getClass()))
                {
                if (field.getName().equals(fieldName))
                    {
                    // The field is dumped with dump(), so object ids restart at 1.
                    Object val=field.get(o);
                    return dump(val);
                    }
                }
            }
        catch (Exception e)
            {
            ;
            }
        return "** no such field **";
        }


    /**
     * Returns the value of the first pruning rule matching className, or false when none matches.
     * A pruned class is leaf-only and is not drilled down.
     */
    protected boolean shouldPrune (String className)
        {
        for (Pair<String,Boolean> rule:pruningRules)
            {
            // Rules are tried in insertion order. For example, with rules "com.x" (pruned) then
            // "com.x.y" (exempt), class com.x.y.Z is pruned, because "com.x" matches first.
            if (className.startsWith(rule.first)) return rule.second;
            }
        return false;
        }


    /**
     * Prints class name.
     */
    protected void prclass (Class<?> cls)
        {
        // Declared type Object prints as '*', e.g. "o[*]=Integer 3".
        if (cls==Object.class)
            {
            ps.print('*');
            return;
            }
        if (StdHandler.SPECIAL.contains(cls))
            {
            // SPECIAL is consulted with declared types too, so a field declared as Number prints
            // as "Number".
            ps.print(cls.getSimpleName()); // no package output for "values"
            }
        else
            {
            if (cls.isArray())
                {
                // Nested arrays recurse, e.g. int[][] prints "int[][]" and String[] prints
                // "String[]".
                prclass(cls.getComponentType()); // might recurse on nested arrays
                ps.print("[]");
                }
            else
                {
                ps.print(cls.getName());
                }
            }
        }


    /**
     * Gets an useful {@link Handler} for the object.
     * Return value serves for both 'should drill down' info and knowing how to do this.
     * {@code null} object is caught by caller, {@link #dump(String, Class, Object, boolean)}
     * @see #getFieldsFor(Object, Class)
     * @param obj object in object.class form
     * @param cls type of object
     * @return the handler, cached per class
     */
    protected Handler getHandlerFor (Object obj, Class<?> cls) // cls, never null
        {
        Handler handler=knownHandlers.get(cls);
        if (handler==null)
            {
            // The order of the StdHandler constants decides the result, because the first one that
            // accepts wins. REFS accepts anything, so handler is never null here.
            for (StdHandler p:StdHandler.values())
                {
                if (p.canDealWith(this,cls,obj))
                    {
                    handler=p;
                    break;
                    }
                }
            // The cache is keyed by class only, so the first object met of a class decides its
            // handler for all later ones. Pruning changes clear this cache.
            knownHandlers.put(cls,handler);
            }

        return handler;
        }


    /**
     * Prints a value
     * @param cls class used to format value
     * @param obj value to be output
     * @param newline whether to output a '\n' character
     */
    protected void printValue (Class<?> cls, Object obj, boolean newline)
        {
        try
            {
            odrv.rawPrintValue(cls,obj);
            }
        catch (Exception e)
            {
            numExceptions++;
            ps.print("**ex "+e+" **");
            }
        if (newline) ps.println();
        }


    /**
     * Seeks equalities: if an equal object was met before, we output the id of that object;
     * otherwise we start tracking this one.
     *
     * @param cls class of the object (currently unused)
     * @see #equs
     */
    protected void checkEqualities (Class<?> cls, Object o)
        {
        if (equs==null) return;

        Object o2;
        try
            {
            // Uses equals/hashCode, unlike seen, which uses identity. A distinct object equal to
            // one already dumped gets "[equ @n@]", where n is the id of the first one stored.
            if ((o2=equs.get(o))!=null)  // if we have a hit...
                {
                ps.print("[equ ");
                odrv.printoid(seen.get(o2),true); // ...give '@objid@' of the equal object
                ps.print(']');
                }
            else // we start tracking it...
                {
                // The first instance is stored as the value, so later hits report its id.
                equs.put(o,o);
                }
            }
        catch (Exception e) // e.g. from equals() or hashCode()
            {
            // User equals or hashCode may throw; this is counted and printed instead of aborting
            // the dump.
            numExceptions++;
            ps.print("[equ exception]");
            }
        }


    /**
     * Enters object content unless the maximum level is reached.
     * @return false when the content is elided
     */
    protected boolean enterObjectContent (Object o, Class<?> cls)
        {
        // With maxLevel 15, contents are entered up to 15 levels deep. With setMaxLevel(0), every
        // top-level object shows only its header followed by "[elided]".
        if (level<getMaxLevel())
            {
            // The driver is called before level is incremented, so the HTML driver's stack stays
            // in step with level.
            odrv.enterObjectContent(o);
            if (++level>maxLevelReached) maxLevelReached=level;
            return true;
            }
        ps.print("[elided]");
        numLevelExceeded++;
        return false;
        }


    protected void leaveObjectContent (boolean newline)
        {
        // Decremented before indenting, so the closing brace lines up with the line that opened
        // it.
        level--;
        odrv.indent();
        odrv.leaveObjectContent(newline);
        }


    /**
     * Assigns the next oid to an object.
     */
    protected Integer assignOid (Object obj)
        {
        // Ids stay dense, 1..n, because entries of seen are never removed one by one; only clear()
        // resets them.
        Integer oid=seen.size()+1;
        seen.put(obj,oid);
        return oid;
        }


    /**
     * Retrieves the objid, assigning a new one if obj was never seen.
     */
    protected Integer assignOrRetrieveOid (Object obj)
        {
        Integer oid;
        // In HTML output this may assign an id to an object not yet dumped.
        return ((oid=seen.get(obj))==null)?assignOid(obj):oid;
        }


    /**
     * Dumps one value: "name[klas]=" followed by the value, or by the object id, class, size and content
     * for objects that are not values.
     * @param name it's the name (or the key, or the array index) which has type {@code klas} and value {@code obj}.
     *             It can be NULL, so that nor indentation nor name is printed.
     * @param klas class of object, to be printed as '[...]'. If NULL do NOT print anything.
     * @param obj the value to be printed
     * @param newline whether to end the line (false for map keys)
     */
    protected void dump (String name, Class<?> klas, Object obj, boolean newline)
        {
        if (name!=null)
            {
            odrv.indent();
            ps.print(name);
            }
        if (klas!=null)
            {
            ps.print('[');
            prclass(klas);
            ps.print(']');
            }
        ps.print('=');

        if (obj==null) // if field is null, we bluntly output 'null' and that's all.
            {
            ps.print("null");
            if (newline) ps.println();
            return;
            }
        Class<?> claz=obj.getClass();
        Handler handler=getHandlerFor(obj,claz);
        if (handler.isValue())
            {
            // The runtime class is printed only when it differs from the declared one. A wrapper
            // in a primitive field, e.g. "x[int]=3", prints no class.
            if ((claz!=klas)&&((klas==null)||(!klas.isPrimitive())))
                {
                prclass(claz);
                ps.print(' ');
                }
            printValue(claz,obj,newline);
            }
        else // not a 'value'
            {
            Integer oid;
            // A reference already met prints only "@id@[seen]" and is not expanded again. This is
            // what stops cycles.
            if ((oid=seen.get(obj))!=null)
                {
                odrv.printoid(oid,true);
                }
            else
                {
                // The id is assigned before drilling down, so a reference back to this object from
                // inside shows as seen.
                oid=assignOid(obj);
                odrv.printoid(oid,false);

                checkEqualities(claz,obj);

                if (claz!=klas)
                    {
                    prclass(claz);
                    ps.print(' ');
                    }

                // When prSize returns false (empty arrays, maps and collections, classes without
                // fields, pruned classes), no content block is opened.
                if (handler.prSize(this,obj,claz))
                    {
                    if (enterObjectContent(obj,claz))
                        {
                        try
                            {
                            handler.drillDown(this,obj,claz);
                            }
                        catch (Exception e)
                            {
                            numExceptions++;
                            // Even after an exception, leaveObjectContent still runs, keeping
                            // level and the HTML stack balanced.
                            ps.println("**drill down threw "+e+"**");
                            }
                        leaveObjectContent(false);
                        }
                    }
                }
            }

        if (newline) ps.println();
        }


    /**
     * Collects the non-synthetic, non-volatile fields of the class and its superclasses, sorted by name.
     */
    protected Field[] rawGetFieldsFor (Object obj, Class<?> cls)
        {
        ArrayList<Field> v=new ArrayList<Field>();
        // Walks up to, but not including, Object. getClass() never yields an interface, so the
        // loop ends.
        for (; cls!=Object.class; cls=cls.getSuperclass())
            {
            Field[] fields=cls.getDeclaredFields();
            AccessibleObject.setAccessible(fields,true);

            for (Field field:fields)
                {
                // Synthetic fields, such as an inner class's outer reference, are skipped, and so
                // are volatile fields.
                if (!field.isSynthetic() && !Modifier.isVolatile(field.getModifiers())) v.add(field);
                }
            }
        // The sort is stable and subclass fields are added first, so a subclass field precedes a
        // superclass field of the same name.
        Collections.sort(v,FieldNameComparator.INSTANCE);
        return v.toArray(new Field[v.size()]);
        }

     /**
     * Gets the fields for the object, cached per class.
     * @param obj Object whose Field array is desired
     * @param cls class of the object, not null
     * @see #rawGetFieldsFor(Object, Class)
     */
    protected Field[] getFieldsFor (Object obj, Class<?> cls)
        {
        Field[] r;
        if ((r=knownFields.get(cls))!=null)
            {
            return r;
            }
        else
            {
            Field[] fields=rawGetFieldsFor(obj,cls);
            // The cached array holds static fields as well; REFS.drillDown filters them per
            // instance setting.
            knownFields.put(cls,fields);
            return fields;
            }
        }


    public int getMaxLevel ()
        {
        return maxLevel;
        }


    /**
     * Sets the max Level for traversal
     * @param maxLevel deepest you want it to go
     * @return this
     */
    public ObjOut setMaxLevel (int maxLevel)
        {
        this.maxLevel=maxLevel;
        return this;
        }


    /**
     * Sets the dump as html rather than plain text.
     * @return this
     */
    public ObjOut html ()
        {
        // A new driver is created each time, so the HTML stack of open objects starts empty.
        odrv=new OutputDriverHtml();
        return this;
        }


    /**
     * Sets the dump as plain text rather than html (indeed it's default).
     * @return this
     */
    public ObjOut text ()
        {
        odrv=new OutputDriver();
        return this;
        }


    /**
     * Dumps the object into a String.
     * @param o object to dump; can be {@code null}.
     * @param maxLevel set before {@link #dump(Object...)}ing
     * @return the dump text
     */
    public static String toString (Object o, int maxLevel)
        {
        CharArrayWriter buff=new CharArrayWriter(10000); // 10K preallocation
        // close=false keeps buff open so its content can be read after the dump.
        ObjOut.to(buff,false).setMaxLevel(maxLevel).dump(o);
        return buff.toString();
        }


    /**
     * Dumps the object into a String.
     * This is the default call rather than {@link #toString(Object, int)},
     * where maxLevel is the default 15.
     * @param o object to dump; can be {@code null}.
     * @return the dump text
     */
    public static String toString (Object o)
        {
        // The initial capacity is 10000 chars; the buffer grows as needed.
        CharArrayWriter buff=new CharArrayWriter(10000); // 10K preallocation
        ObjOut.to(buff,false).dump(o);
        return buff.toString();
        }


    public class OutputDriverHtml extends OutputDriver
        {
        /**
         * Holds the objects whose content is currently open; the top is the innermost one.
         */
        private Stack<Object> openObjects=new Stack<Object>(); // serves for back links and back labels
        private ObjOut owner2;


        protected OutputDriverHtml ()
            {
            owner2=ObjOut.this;
            }


        @Override
        protected void begin ()
            {
            owner2.ps.println("<html><body><pre>");
            }


        @Override
        protected void end ()
            {
            owner2.ps.println("</pre></body></html>");
            }


        /**
         * Closes the last object opened by {@link #enterObjectContent(Object)}.
         */
        @Override
        protected void leaveObjectContent (boolean newline)
            {
            // An empty stack means there is nothing to pop; then only the plain brace is written.
            final boolean releasable=!openObjects.isEmpty();

            if (releasable) // release former
                {
                // Writes the end anchor "<a name=\"Ne\"></a>" that the opening '{' links to, then
                // opens a link back to the object head "#N" around the closing brace.
                Integer oid=owner2.assignOrRetrieveOid(openObjects.pop());
                prstartlinkfromoid(oid,false,false);
                owner2.ps.print("</a>");
                prstartlinkfromoid(oid,true,true);
                }
            super.leaveObjectContent(false);
            if (releasable)
                {
                owner2.ps.print("</a>");
                }
            // After the pop, the top is the parent, which gets a "^" link.
            if (!openObjects.isEmpty()) // now the parent is on top of openObjects, if any
                {
                prstartlink(openObjects.peek(),true,true);  // to parent
                owner2.ps.print("^</a>");
                }
            if (newline) owner2.ps.println();
            }


        /**
         * Opens object content with a link to its end, and a "^" back link to the enclosing object if any.
         */
        @Override
        protected void enterObjectContent (Object o)
            {
            Object headBackward=null; // there is no enclosing object as we enter the root
            if (!openObjects.isEmpty()) headBackward=openObjects.peek();

            // Pushed before the links are written, so leaveObjectContent pops this same object.
            openObjects.push(o);
            // The '{' links to the end anchor "#Ne" written when the content is closed.
            prstartlink(o,true,false);
            owner2.ps.print("{</a>");
            if (headBackward!=null)
                {
                prstartlink(headBackward,true,true);
                owner2.ps.print("^</a>");
                }
            owner2.ps.println();
            }


        /**
         * Prints an oid wrapped in a link: an href when hide is true, an anchor otherwise.
         */
        @Override
        protected void printoid (Integer oid, boolean hide)
            {
            // With hide false this writes the head anchor "<a name=\"N\">@N@</a>"; with hide true,
            // a link "<a href=\"#N\">@N@[seen]</a>" to that anchor.
            prstartlinkfromoid(oid,hide,true);
                super.printoid(oid,hide);
                owner2.ps.append("</a>");
            }


        /**
         * Straight output of primitive or String.
         */
        @Override
        protected void rawPrintValue (Class<?> cls, Object obj)
            {
            // This branch also covers StringBuilder and StringBuffer text from BUFFERS.
            if (String.class==cls||CharSequence.class.isAssignableFrom(cls))
                {
                CharSequence s=(CharSequence)obj;
                for (int a=0; a<s.length(); a++)
                    prChar(s.charAt(a));
                }
            else if (Character.class==cls)
                {
                prChar((Character)obj);
                }
            else // anything else
                {
                super.rawPrintValue(cls,obj);
                }
            }


        /**
         * Print a char replacing '&' and '&lt;' into html sequences!
         */
        protected void prChar (char c)
            {
            // Only '&' and '<' are replaced; all other characters pass through unchanged.
            if (c=='&')
                {
                owner2.ps.append("&amp;");
                }
            else if (c=='<')
                {
                owner2.ps.append("&lt;");
                }
            else owner2.ps.append(c);
            }


        /**
         * Prints start link for object id (from the object).
         * @see #assignOrRetrieveOid(Object)
         */
        protected void prstartlink (Object o, boolean href, boolean hlink)
            {
            if (o==null) return;
            Integer oid=owner2.assignOrRetrieveOid(o);  // we will be assigned one if we don't yet hold it
            prstartlinkfromoid(oid,href,hlink);
            }


        /**
         * Prints start link for object id (from the id): an href when href is true, an anchor otherwise;
         * when hlink is false the target is the end of the object ('e' suffix).
         * @see #assignOrRetrieveOid(Object)
         */
        protected void prstartlinkfromoid (Integer oid, boolean href, boolean hlink)
            {
            if (href)
                {
                owner2.ps.append("<a href=\"#");
                }
            else
                {
                owner2.ps.append("<a name=\"");
                }
            owner2.ps.print(oid);
            // The 'e' suffix marks the anchor at the end of the object's content, e.g. "#5e" for
            // object 5.
            if (!hlink) owner2.ps.append('e');
            owner2.ps.append("\">");
            }
        }


    /**
     * Used for text output, and as base for {@link OutputDriverHtml}.
     */
    public class OutputDriver
        {
        private ObjOut owner;


        protected OutputDriver ()
            {
            owner=ObjOut.this;
            }


        protected void begin () {}
        protected void end () {}


        /**
         * Straight output of primitive or String.
         */
        protected void rawPrintValue (Class<?> cls, Object obj)
            {
            owner.ps.print(obj);
            }


        /**
         * When seen is true, the id refers to an object already output.
         */
        protected void printoid (Integer oid, boolean seen)
            {
             owner.ps.print('@');
             owner.ps.print(oid);
             owner.ps.print('@');
             if (seen) owner.ps.print("[seen]");
            }


        protected void indent ()
            {
            // Three spaces per level, e.g. level 2 gives six spaces.
            for (int a=0; a<owner.level; a++) owner.ps.print("   ");
            }


        protected void leaveObjectContent (boolean newline)
            {
            owner.ps.print('}');
            if (newline) owner.ps.println();
            }


        protected void enterObjectContent (Object o)
            {
            owner.ps.println('{');
            }
        }


    /**
     * Handlers for the kinds of objects met; the first one whose {@link #canDealWith} accepts a class is used.
     * Objects of any other type are drilled down field by field ({@link #REFS}).
     */
    public enum StdHandler implements Handler
        {
        /**
         * Values: primitives, enums and the classes in {@link #SPECIAL}
         */
        VALUE
            {
            @Override
            public final boolean canDealWith (ObjOut owner, Class<?> cls, Object potentialVictim)
                {
                // Enum constants declared with a body have a class for which isEnum() is false, so
                // they are caught here through their Enum ancestry.
                if (cls.isPrimitive() || Enum.class.isAssignableFrom(cls) || SPECIAL.contains(cls)) return true;
                return false;
                }

            @Override
            public final boolean isValue ()
                {
                return true;
                }

            /**
             * Values are printed directly by {@link ObjOut#dump(String, Class, Object, boolean)}, so nothing to do
             */
            @Override
            public final boolean prSize (ObjOut owner, Object potentialVictim, Class<?> cls)
                {
                return false;
                }

            @Override
            public final void drillDown (ObjOut owner, Object potentialVictim, Class<?> cls)
                {
                }
            },


        /**
         * StringBuffer and StringBuilder, printed as text
         */
        BUFFERS
            {
            @Override
            public final boolean canDealWith (ObjOut owner, Class<?> cls, Object potentialVictim)
                {
                // Exact class match only, so subclasses are not caught here.
                if (cls==StringBuffer.class || cls==StringBuilder.class)
                    {
                    return true;
                    }
                return false;
                }

            @Override
            public final boolean isValue ()
                {
                return false;
                }

            @Override
            public final boolean prSize (ObjOut owner, Object potentialVictim, Class<?> cls)
                {
                // The size printed is the character count; empty buffers open no block.
                CharSequence cs=(CharSequence)potentialVictim;
                int length=cs.length();
                owner.ps.print('[');
                owner.ps.print(length);
                owner.ps.print(']');
                if (length>0) return true;
                return false;
                }

            @Override
            public final void drillDown (ObjOut owner, Object potentialVictim, Class<?> cls)
                {
                // The whole text is printed on one indented line.
                owner.odrv.indent();
                owner.odrv.rawPrintValue(cls,potentialVictim);
                owner.ps.println();
                }
            },


        /**
         * array of value types
         */
        VALARRAYS
            {
            @Override
            public final boolean canDealWith (ObjOut owner, Class<?> cls, Object potentialVictim)
                {
                if (cls.isArray())
                    {
                    Class<?> ct=cls.getComponentType();
                    // This must come before REFARRAYS, which accepts any array and casts it to
                    // Object[]. Arrays of wrappers such as Integer[] go there instead.
                    if (ct.isPrimitive() || ct.isEnum()) return true;
                    return false;
                    }
                return false;
                }

            @Override
            public final boolean isValue ()
                {
                return false;
                }

            @Override
            public final boolean prSize (ObjOut owner, Object potentialVictim, Class<?> cls)
                {
                owner.ps.print('[');
                int length=Array.getLength(potentialVictim);
                owner.ps.print(length);
                owner.ps.print(']');
                if (length>0) return true;
                return false;
                }

            @Override
            public final void drillDown (ObjOut owner, Object potentialVictim, Class<?> cls)
                {
                int length=Array.getLength(potentialVictim);
                boolean trunc=false;
                // At most 5000 elements are printed. A length of 6000 prints elements 0..4999
                // followed by "(truncated)".
                if (length>5000)
                    {
                    trunc=true;
                    length=5000;
                    }
                owner.odrv.indent();
                cls=cls.getComponentType();
                for (int a=0; a<length; a++)
                    {
                    Object component=Array.get(potentialVictim,a);
                    owner.odrv.rawPrintValue(cls,component);
                    if ((a+1)<length) owner.ps.print(", ");
                    }
                if (trunc) owner.ps.print("(truncated)");
                owner.ps.println();
                }
            },


        /**
         * arrays of Object (arrays of primitives are handled by {@link #VALARRAYS}).
         */
        REFARRAYS
            {
            @Override
            public final boolean canDealWith (ObjOut owner, Class<?> cls, Object potentialVictim)
                {
                return cls.isArray();
                }

            @Override
            public final boolean isValue ()
                {
                return false;
                }

            @Override
            public final boolean prSize (ObjOut owner, Object potentialVictim, Class<?> cls)
                {
                owner.ps.print('[');
                int length=Array.getLength(potentialVictim);
                owner.ps.print(length);
                owner.ps.print(']');
                if (length>0) return true;
                return false;
                }

            @Override
            public final void drillDown (ObjOut owner, Object potentialVictim, Class<?> cls)
                {
                // Passing the declared component type means elements of exactly that type print no
                // class name.
                drillDownCollection(owner,Arrays.asList((Object[])potentialVictim),cls.getComponentType());
                }
            },


        /**
         * Maps of any kind.
         */
        MAPS
            {
            @Override
            public final boolean canDealWith (ObjOut owner, Class<?> cls, Object potentialVictim)
                {
                // MAPS and COLLECTIONS come before BLINDREFS, so java.util containers are expanded
                // even though "java." is pruned by default.
                return (Map.class.isAssignableFrom(cls));
                }

            @Override
            public final boolean isValue ()
                {
                return false;
                }

            @Override
            public final boolean prSize (ObjOut owner, Object potentialVictim, Class<?> cls)
                {
                owner.ps.print('[');
                int length=((Map)potentialVictim).size();
                owner.ps.print(length);
                owner.ps.print(']');
                if (length>0) return true;
                return false;
                }

            @Override
            public final void drillDown (ObjOut owner, Object potentialVictim, Class<?> cls)
                {
                for (Map.Entry e:((Map<?,?>)potentialVictim).entrySet())
                    {
                    // The key is dumped without a newline and the value with a null name, so both
                    // share one line, e.g. "   key=String a=Integer 1".
                    owner.dump("key",null,e.getKey(),false);
                    owner.dump(null,null,e.getValue(),true);
                    }
                }
            },


        /**
         * Collections, ArrayLists, Vectors, Sets.
         */
        COLLECTIONS
            {
            @Override
            public final boolean canDealWith (ObjOut owner, Class<?> cls, Object potentialVictim)
                {
                return Collection.class.isAssignableFrom(cls);
                }

            @Override
            public final boolean isValue ()
                {
                return false;
                }

            @Override
            public final boolean prSize (ObjOut owner, Object potentialVictim, Class<?> cls)
                {
                owner.ps.print('[');
                int size=((Collection<?>)potentialVictim).size();
                owner.ps.print(size);
                owner.ps.print(']');
                if (size>0) return true;
                return false;
                }

            @Override
            public final void drillDown (ObjOut owner, Object potentialVictim, Class<?> cls)
                {
                // No declared element type is known, so each element prints its class.
                drillDownCollection(owner,(Collection<?>)potentialVictim,null);
                }
            },


        /**
         * Classes pruned by the pruning rules; they are not expanded
         */
        BLINDREFS
            {
            @Override
            public final boolean canDealWith (ObjOut owner, Class<?> cls, Object potentialVictim)
                {
                // This handler catches only classes not claimed by the handlers above it.
                String className=cls.getName();
                return owner.shouldPrune(className);
                }

            @Override
            public final boolean isValue ()
                {
                return false;
                }

            @Override
            public final boolean prSize (ObjOut owner, Object potentialVictim, Class<?> cls)
                {
                // Returning false opens no block, so drillDown is not reached from dump().
                return false;
                }

            @Override
            public final void drillDown (ObjOut owner, Object potentialVictim, Class<?> cls)
                {
                owner.dump("non-expansed",null,potentialVictim.toString(),true);
                }
            },


        /**
         * Straight references, drilled down field by field
         */
        REFS
            {
            @Override
            public final boolean canDealWith (ObjOut owner, Class<?> cls, Object potentialVictim)
                {
                // This is the last handler and accepts everything, so getHandlerFor never returns
                // null.
                return true;
                }

            @Override
            public final boolean isValue ()
                {
                return false;
                }

            /**
             * True when the class has any field
             */
            @Override
            public final boolean prSize (ObjOut owner, Object potentialVictim, Class<?> cls)
                {
                // The field list counts static fields even when they are excluded, so such a class
                // can print an empty block.
                if (owner.getFieldsFor(potentialVictim,cls).length>0) return true;
                return false;
                }

            @Override
            public final void drillDown (ObjOut owner, Object potentialVictim, Class<?> cls)
                {
                Field[] fields=owner.getFieldsFor(potentialVictim,cls);
                for (Field field:fields)
                    {
                    boolean isStatic=Modifier.isStatic(field.getModifiers());
                    // Static fields are skipped here rather than in the cached field list.
                    if (!owner.includeStatic && isStatic) continue;

                    Object o;
                    try
                        {
                        o=field.get(potentialVictim);
                        }
                    catch (Exception e)
                        {
                        owner.numExceptions++;
                        // A failed read is shown as a string value, and counted.
                        o="**ex**"+e;
                        }

                    String fieldName=field.getName();
                    if (isStatic) fieldName="STATIC "+fieldName;

                    owner.dump(fieldName,field.getType(),o,true);
                    }
                }
            };


        /**
         * These are types that should not be seen as "OBJECT REFS" even if they are non-primitives;
         * we want to enjoy their value from their own toString methods.
         */
        protected static final HashSet<Class<?>> SPECIAL=new HashSet<Class<?>>();
        static
            {
            SPECIAL.add(String.class);
            SPECIAL.add(Character.class);
            SPECIAL.add(Byte.class);
            SPECIAL.add(Short.class);
            SPECIAL.add(Integer.class);
            SPECIAL.add(Long.class);
            SPECIAL.add(Double.class);
            SPECIAL.add(Float.class);
            SPECIAL.add(Boolean.class);
            SPECIAL.add(Number.class);
            SPECIAL.add(Date.class);
            // Number.class is abstract, so getClass() never returns it. It matters only for
            // declared types in prclass.
            SPECIAL.add(Class.class);
            // WARNING: lookup is by exact class (getClass()), so subclasses are not matched
            }

        /**
         * Whether this handler deals with objects of the given class.
         */
        public abstract boolean canDealWith (ObjOut owner, Class<?> cls, Object potentialVictim);


        /**
         * Should object be printed/shown as a [value] type object?
         */
        public abstract boolean isValue ();


        /**
         * Prints/shows something like "[nn]".
         * Mainly used to show array-like or collection-like objects with a size;
         * it also gives a signal for the INTENT of looking for subfields.
         * @return true iff we intend to go somewhere with drillDown
         */
        public abstract boolean prSize (ObjOut owner, Object potentialVictim, Class<?> cls);


        /**
         * Outputs the content of the object.
         * @param potentialVictim is never {@code null}.
         */
        public abstract void drillDown (ObjOut owner, Object potentialVictim, Class<?> cls);


        /**
         * Dumps each element of the collection preceded by its index.
         * @param elements elements to dump
         * @param componentClass declared class of the elements, or {@code null}
         */
        protected void drillDownCollection (ObjOut owner, Collection<?> elements, Class<?> componentClass)
            {
            int a=0;
            for (Object element:elements)
                {
                owner.odrv.indent();
                // Indices start at 0, whereas top-level objects are numbered from 1.
                owner.ps.print(a++);
                owner.ps.print(':');
                owner.dump(null,componentClass,element,true);
                }
            }
        }  // end of Handler enum/implementation


    /**
     * Handler method set to dump stuff.
     */
    public interface Handler
        {
        /**
         * Should object be printed/shown as a [value] type object?
         */
        public boolean isValue ();


        /**
         * Prints/shows something like "[nn]".
         * Mainly used to show array-like or collection-like objects with a size;
         * @return true iff we intend to go somewhere with drillDown
         */
        public boolean prSize (ObjOut owner, Object potentialVictim, Class<?> cls);


        /**
         * Outputs the content of the object.
         * @param potentialVictim is never {@code null}.
         */
        public void drillDown (ObjOut owner, Object potentialVictim, Class<?> cls);
        }  // end of Handler interface


    /**
     * Serializable comparator of fields by name.
     */
    final static class FieldNameComparator implements Serializable, Comparator
        {
        private static final long serialVersionUID = 1L;
        public final static FieldNameComparator INSTANCE=new FieldNameComparator();


        private FieldNameComparator ()
            {
            // because it's singleton
            }


        public final int compare (Object o1, Object o2)
            {
            Field x1=(Field)o1;
            Field x2=(Field)o2;
            // Orders fields by name only; ties keep their insertion order because the sort is
            // stable.
            return x1.getName().compareTo(x2.getName());
            }
        }


    /**
     * Zero means no expiry; it is set only when the decrypted licence text carries a "###" suffix.
     */
    private static long expiryMillis=0;

    // Licence check, run once when the class is initialised.
     static
        {
        try
            {
            // Runs once at class initialisation. Any failure below ends as a LicenceException
            // thrown from this static initialiser, so the class does not initialise and no ObjOut
            // can be used.
            Cipher c=Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // The embedded key is an RSA public key used for decryption. LC2 therefore only
            // decrypts correctly if it was encrypted with the matching private key.
            c.init(Cipher.DECRYPT_MODE,KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
            byte[] decryptedData=c.doFinal(LicenceHelper.LC2);
            // Decoded with the platform default charset.
            String decryptedLicense=new String(decryptedData);

            // The decrypted text must begin with LC1; otherwise the licence is reported as
            // invalid.
            if (!decryptedLicense.startsWith(LicenceHelper.LC1))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));

            // Everything after the last "###" is read as the expiry in epoch milliseconds, e.g.
            // "...###5000" gives 5000. Non-digits there make parseLong throw, which is reported as
            // invalid. Without "###" there is no expiry.
            int lastSharpsIndex=decryptedLicense.lastIndexOf("###");
            if (lastSharpsIndex>=0)
            	expiryMillis=Long.parseLong(decryptedLicense.substring(lastSharpsIndex+3));

            // The version is the text between the first and the last '|' of LC1, e.g. "ab|1.x|cd"
            // gives "1.x".
            String licenseVersion=LicenceHelper.LC1.substring(LicenceHelper.LC1.indexOf('|')+1,LicenceHelper.LC1.lastIndexOf('|'));

            if (!"1.x".equals(licenseVersion))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION));

            // The expiry is checked only when one was given.
            if (expiryMillis>0) if (System.currentTimeMillis()>expiryMillis)
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));

            // Reached only when every check above passed.
            LicenceHelper.printLicence(decryptedLicense);
            }
        catch (LicenceException e) {throw e;}
        catch (Exception e) {throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID),e);}
        }
    }
