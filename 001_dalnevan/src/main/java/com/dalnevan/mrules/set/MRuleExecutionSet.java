/*
 * Holds a rule set's source definition (executables, named callables, class and package imports,
 * and a stop-at-first-validated-condition flag) and builds a separate compiled copy that is what
 * actually runs. compileRuleSet clones and compiles callables and executables into transient
 * fields. It then registers an inner Optimizer addon whose properties read and write those
 * compiled fields, so optimizeRuleSet's optimizer chain can rewrite them in place. executeRuleSet
 * and call read only the compiled fields, which stay null until compilation, while setters change
 * only the source fields. A static initializer verifies licence data when the class loads and
 * throws LicenceException on any failure.
 */
package com.dalnevan.mrules.set;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.AbstractAnonymousAddon;
import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.addon.MAddonsFinder;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.base.IMRulesObject;
import com.dalnevan.mrules.base.MRuleExecutionSetMetadata;
import com.dalnevan.mrules.callable.ICallable;
import com.dalnevan.mrules.callable.ICallableRepository;
import com.dalnevan.mrules.context.IContextFactory;
import com.dalnevan.mrules.context.compile.AddonInfo;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MExecutionException;
import com.dalnevan.mrules.exception.MRuleInternalException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.executable.AbstractExecutable;
import com.dalnevan.mrules.executable.ExecutionResultWrapper;
import com.dalnevan.mrules.executable.IExecutable;
import com.dalnevan.mrules.executable.IExecutionResult;
import com.dalnevan.mrules.util.CostInfo;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.StringUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.rules.ObjectFilter;

@PersistantProperties(properties = 
{
	@PersistantProperty(property = "stopAtFirstValidatedCondition",defaultValue = "true"),
	@PersistantProperty(property = "importedClasses",alias="importedClass"),
	@PersistantProperty(property = "importedPackages",alias="importedPackage"),
	@PersistantProperty(property = "callables",alias="callable"),
	@PersistantProperty(property = "executables",alias="executable")
})
public class MRuleExecutionSet
	extends AbstractMRuleExecutionSet
	implements ICallableRepository,IExecutable.ValueReturning
{
	@SuppressWarnings({ "javadoc", "unused" })
	private static final long serialVersionUID = 2958857135311600237L;
	
	/** Fixed string returned by {@link #getImplementationId()} */
	public static final String RULEEXECUTIONSET_ID = "RULEEXECUTIONSET";
	
	// Source fields: set through the constructors and setters, persisted, compared in equals and
	// copied in clone; compilation reads them but never writes them.
	private boolean stopAtFirstValidatedCondition = true;
	private List<? extends ICallable> callables;
	private List<? extends IExecutable> executables;
	private List<LocalImportHolder> importedClasses;
	private List<LocalImportHolder> importedPackages;
	
	// Compiled counterparts filled by compileRuleSet and possibly rewritten through the Optimizer;
	// being transient, Java serialization skips them. cCallables maps each callable name to its
	// compiled clone.
	private transient boolean cStopAtFirstValidatedCondition = stopAtFirstValidatedCondition;
	private transient Map<String,? extends ICallable> cCallables;
	private transient List<? extends IExecutable> cExecutables;
	// Built from importedClasses and importedPackages by compileImports and returned by
	// getImports.
	private transient MBeanUtils.ImportHolder imports;
	// Recreated on every compileRuleSet; it is the addon the compilation context and optimizer
	// chain work on in place of this set.
	private transient Optimizer rootAddon;
	
	private static final String __MODULE_NAME = "BRE"; 
	private static final String __LICENCE_VERSION = "2"; 
	// Expiry as epoch milliseconds, compared with System.currentTimeMillis in checkLicence; 0
	// means no expiry is enforced.
	private static long __LICENCE_ENDS = 0;
	// Runs once at class load: decrypts LicenceHelper.LC2 with the embedded RSA public key and
	// compares the result byte for byte with the SHA-256 digest of LC1's UTF-8 bytes; LC1's
	// pipe-separated fields are read only on a match. Any exception from this block is rethrown as
	// LicenceException, so the class fails to initialize.
	static
	{
		try
		{
	        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
	    	if (Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))){
	    		// Field 1 must equal the licence version, field 2 must contain the module name and
	    		// field 4 holds an optional expiry; fewer than five fields raises an index
	    		// exception, reported as an invalid licence below.
	    		final String[] dati = LicenceHelper.LC1.split("\\|");
	    		// A blank field 4 leaves the expiry at 0; a non-numeric one throws
	    		// NumberFormatException, also reported as an invalid licence.
	    		if (!dati[4].trim().isEmpty())
	    	    	__LICENCE_ENDS = Long.parseLong(dati[4]);
	    		// The module pattern makes the semicolons optional, so field 2 passes whenever it
	    		// contains BRE anywhere.
	    		if (!__LICENCE_VERSION.equals(dati[1]))
	    			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION,dati[1]));
	    		else if (!dati[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*"))
	    			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE,__MODULE_NAME));
	    		// Expiry is checked before printing, so an expired licence throws without being
	    		// printed.
	    		checkLicence();
	   	    	LicenceHelper.printLicence(dati);
	    	} else
	    		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
		} catch( final LicenceException e) {
			// Rethrown unchanged so the specific version, module or expiry message is not replaced
			// by the generic invalid-licence one below.
			throw e;
		} catch( final Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID),e);
		}
	}
	
	/**
	 * Creates an empty MRuleExecutionSet.
	 * To make it being able to run, at least call {@link #setExecutables(List)} on it 
	 */
	public MRuleExecutionSet()
	{
		// With no executables, compileRuleSet throws until setExecutables supplies a non-null
		// list.
		this(null,true);
	}

	/** 
	 * Creates a new MRuleExecutionSet with the given {@link IExecutable} list. By default, this instance stops at its
	 * first validated {@link MCondition} 
	 * 
	 * @param ruleSet the {@link IExecutable} list
	 */
	public MRuleExecutionSet(List<? extends IExecutable> ruleSet)
	{
		this(ruleSet,true);
	}
	
	/** 
	 * Creates a new MRuleExecutionSet with the given {@link IExecutable} list
	 * @param ruleSet the {@link IExecutable} list
	 * @param stopAtFirstValidatedCondition true to stop procedural scanning (when calling {@link #executeRuleSet(IExecutionContext)})
	 * at the first validated condition
	 */
	public MRuleExecutionSet(List<? extends IExecutable> ruleSet,
			boolean stopAtFirstValidatedCondition)
	{
		super();
		// The list is stored as given, not copied, so later changes by the caller show up at the
		// next compilation.
		this.executables = ruleSet;
		this.stopAtFirstValidatedCondition = stopAtFirstValidatedCondition;		
	}
 
	
	// Imports are validated first, callables are compiled next, then executables are compiled on
	// clones so the source list stays untouched. cExecutables is assigned only after every
	// executable compiles, so an exception leaves it, and isCompiled, at their previous values.
	// Registration comes last; the Optimizer's wasRegistered also registers each compiled
	// callable.
	@Override
	protected void compileRuleSet(final ICompilationContext compilationContext) 
		throws MRuleValidationException 
	{
		// Created before the null check, so a failed compilation still replaces the previous
		// rootAddon.
		this.rootAddon = new Optimizer();
		
		if (this.executables != null) 
		{
			this.compileImports(compilationContext);
			// The flag is captured here, so calling setStopAtFirstValidatedCondition affects
			// execution only after the next compilation.
			this.cStopAtFirstValidatedCondition = this.stopAtFirstValidatedCondition;
			// compilation des callables
			this.compileCallables(compilationContext);
			// clonage des executables et compilation
			final List<? extends IExecutable> cloneList = MAddonsUtils.cloneAddons(this.executables);
			AbstractExecutable.compileExecutables(compilationContext, cloneList);
			// affectation
			this.cExecutables = cloneList;
			// enregistrement
			compilationContext.registerAddonRecursively(null, this.rootAddon);
		} 
		else 
		{
			// Only a null list is rejected; an empty list compiles and runs nothing.
			throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NO_RULE_DEFINED), this);
		}
	}
	
	/**
	 * Compilation de {@link #callables}, avec enregistrement par nom dans {@link #cCallables}
	 * (les noms doivent etre non vides et uniques)
	 */
    @SuppressWarnings("null")
    private void compileCallables(final ICompilationContext cctxt) 
    	throws MRuleValidationException 
	{
		// Two passes: the first checks that every name is non-empty and unique and fills the map
		// with the originals, the second replaces each entry with its compiled clone. For
		// callables named a, b, a, the second a throws with that callable as the error source.
		// With null callables, cCallables keeps whatever value it already had.
		if (this.callables != null)
		{
			final Map<String,ICallable> nameDefs = new HashMap<String,ICallable>(this.callables.size()*2);
			for(ICallable c : this.callables)
				if (!StringUtils.isEmpty(c.getName()) && !nameDefs.containsKey(c.getName()))
					nameDefs.put(c.getName(), c);
				else throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_CALLABLE_NAME), c);
			// The map is published before the compile loop, so while each clone compiles, lookups
			// through cCallables already find every name, the not-yet-compiled ones still mapped
			// to their originals.
			this.cCallables = nameDefs;
			for(ICallable c : this.callables)
			{
				// clone et compilation
				final ICallable cloned = c.clone();
				cloned.compile(cctxt);
				// The clone's name is the key, so this overwrites the original entry placed by the
				// first pass.
				nameDefs.put(cloned.getName(), cloned);
			}
		}
    }
    	
    private void compileImports(final ICompilationContext ctxt)	throws MRuleValidationException 
	{
    	// Rebuilt on every compilation; validation runs only at CompilationLevel.STANDARD, other
    	// levels accept the imports unchecked.
    	this.imports = LocalImportHolder.toImportHolder(this.importedClasses,this.importedPackages);
		if (this.imports != null && ctxt.getCompilationLevel() == CompilationLevel.STANDARD)
		{
			try
			{
				this.imports.validate(null);
    		} catch(final MBeanUtils.ImportValidationException e) {
    			IMRulesObject t = this;
    			if (e.getHolder() instanceof MBeanUtils.ClassImportHolder)
    				t = searchImport(e,this.importedClasses,t);
    			if (e.getHolder() instanceof MBeanUtils.PackageImportHolder)
    				t = searchImport(e,this.importedPackages,t);
    			throw new MRuleValidationException(e,t);
    		}
		}
	}
    
	// Returns the first holder whose getLocalImport equals the failing import name by
	// MBeanUtils.eq, or def when none matches.
	private IMRulesObject searchImport(final MBeanUtils.ImportValidationException e, final List<LocalImportHolder> importsToSearch, IMRulesObject def)
	{
		for(LocalImportHolder lih : importsToSearch)
			if (MBeanUtils.eq(e.getImportName(), lih.getLocalImport()))
			{
				def = lih;
				break;
			}
		return def;
	}
	
	/** {@inheritDoc} */
	@Override
	public CostInfo getEstimatedReadCost(ICompilationContext compilationContext) throws MRuleValidationException
	{
		// 100 per executable
		return new CostInfo(100*(this.cExecutables == null ? 0 : this.cExecutables.size()));
	}
	
	// The chain may replace the Optimizer's executables and callables, which writes straight into
	// cExecutables and cCallables; registrations are then cleared and redone so the context sees
	// the optimized tree.
	@Override
	protected void optimizeRuleSet(final ICompilationContext compilationContext)
		throws MRuleValidationException
	{
		MAddonsFinder.getOptimizerChain().optimize(compilationContext, this.rootAddon);
		compilationContext.clearRegisteredAddons();
		compilationContext.registerAddonRecursively(null, this.rootAddon);
	}
	
	// --------------------------------------------------------------------------------------------
	// METHODES CLASSE MRuleExecutionSet
	// --------------------------------------------------------------------------------------------

	/** {@inheritDoc} */
	@Override
	public IExecutionResult executeRuleSet(
			final IExecutionContext executionContext) 
		throws MExecutionException 
    {
		// Runs the compiled executables with the flag captured at compile time. A returned
		// directive must apply to this set, or the run fails; RESTART runs the set again through
		// execute and combines both results, RETURN wraps the result with a null value, and any
		// other type is an unknown-directive error.
		IExecutionResult result = AbstractExecutable.execute(executionContext, this, this.cExecutables, this.cStopAtFirstValidatedCondition);
		if (result.isContainingDirective())
			if (!result.getDirective().isApplyingTo(this))
				throw new MExecutionException(new MessageInfo(MRulesMessages.MRE_FLOW_CONTROL_FAILED,result.getDirective().getType(),result.getDirective().getDebugInfo()),this);
			else if ("RESTART".equalsIgnoreCase(result.getDirective().getType()))
				result = AbstractExecutable.combineResults(result, this.execute(executionContext));
			else if ("RETURN".equalsIgnoreCase(result.getDirective().getType()))
				result = ExecutionResultWrapper.wrapForDirective(result, null);
			else throw new MExecutionException(new MessageInfo(MRulesMessages.MRE_FLOW_CONTROL_UNKNOWN,result.getDirective().getType(),this.getImplementationId()+" ("+this.getName()+')',result.getDirective().getDebugInfo()),this);
		
		return result;
	}	
	
	/** {@inheritDoc} */
    @Override
	public boolean validate(String fctName) 
	{
    	// Before compilation cCallables is null, so every name gives false.
    	if (this.cCallables != null && this.cCallables.containsKey(fctName))
    		return true;
    	return false;
	}

    /** {@inheritDoc} */
	@Override
	public CostInfo getEstimatedReadCost(String fctName, ICompilationContext compilationContext)
			throws MRuleValidationException 
	{
		ICallable call;
    	// An unknown name or an uncompiled set costs 0.
    	if (this.cCallables != null && (call = this.cCallables.get(fctName)) != null)
    		return call.getEstimatedReadCost(compilationContext);
    	// info par defaut
		return new CostInfo(0); 
	}
    
    
    /**
	 * <p>
	 * Retourne la valeur issue de l'execution du callable <TT>fctName</TT>.
	 * 
	 * @param fctName le nom du callable a appeler
	 * @param executionContext l'objet de contexte dans lequel l'execution aura lieu
	 * @return le resultat dans un {@link IExecutionResult}
	 * @throws MExecutionException si le callable n'existe pas, ou si un probleme intervient pendant l'execution
	 * @see #validate(String)
	 */
	@Override
	public IExecutionResult call(final String fctName, final IExecutionContext executionContext) 
		throws MExecutionException 
	{
    	// The same not-found error is raised whether the set is uncompiled or the name is missing.
    	if (this.cCallables != null)
    	{
        	ICallable call;
        	if ((call = this.cCallables.get(fctName)) != null)
        		return call.call(executionContext);
    	} else 
    		throw new MExecutionException(new MessageInfo(MRulesMessages.MRE_CALLABLE_NOT_FOUND,fctName),this);
    	throw new MExecutionException(new MessageInfo(MRulesMessages.MRE_CALLABLE_NOT_FOUND,fctName),this);
	}
	
	@Override
	public boolean isCompiled()
	{
		// cExecutables is set only at the end of a successful compileRuleSet.
		return this.cExecutables != null;
	}	
	
	// --------------------------------------------------------------------------------------------
	// Getters / setters
	// --------------------------------------------------------------------------------------------
    
	/** {@inheritDoc} */
	@Override
	public List<? extends IExecutable> getRules()
	{
		// Returns the source list, while Optimizer.getRules returns the compiled clones.
		return this.executables;
	}

	/** {@inheritDoc} */
	@Override
	public MBeanUtils.ImportHolder getImports()
	{
		// Null until compileImports has run, or when toImportHolder yields null.
		return this.imports;
	}
	
	/** {@inheritDoc} */
	@Override
	public MBeanUtils.ImportHolder generateImports()
	{
		// Built fresh from the current source lists without the validation compileImports
		// performs.
		return LocalImportHolder.toImportHolder(this.getImportedClasses(),this.getImportedPackages());		
	}
	
	/**
	 * @return the callables
	 */
	public List<? extends ICallable> getCallables()
	{
		return this.callables;
	}

	// Stored as given; takes effect at the next compileRuleSet.
	public void setCallables(List<? extends ICallable> callables)
	{
		this.callables = callables;
	}

	/**
	 * @return the executables
	 */
	public List<? extends IExecutable> getExecutables()
	{
		return this.executables;
	}

	/**
	 * @param executables the executables to set
	 */
	public void setExecutables(List<? extends IExecutable> executables)
	{
		this.executables = executables;
	}

	/**
	 * @return the importedClasses
	 */
	public List<LocalImportHolder> getImportedClasses()
	{
		return this.importedClasses;
	}
	/**
	 * @param importedClasses the importedClasses to set
	 */
	public void setImportedClasses(List<LocalImportHolder> importedClasses)
	{
		this.importedClasses = importedClasses;
	}

	/**
	 * @return the importedPackages
	 */
	public List<LocalImportHolder> getImportedPackages()
	{
		return this.importedPackages;
	}

	/**
	 * @param importedPackages the importedPackages to set
	 */
	public void setImportedPackages(List<LocalImportHolder> importedPackages)
	{
		this.importedPackages = importedPackages;
	}
	
	/**
	 * Indique si la boucle est stoppee une fois qu'un {@link MCondition} a ete valide
	 * @return {@link #stopAtFirstValidatedCondition}
	 */
	public boolean isStopAtFirstValidatedCondition()
	{
		return this.stopAtFirstValidatedCondition;
	}

	/**
	 * Modifie ce que {@link #isStopAtFirstValidatedCondition()} renvoie
	 * @param stopAtFirstCondition le nouvel etat
	 */
	public void setStopAtFirstValidatedCondition(boolean stopAtFirstCondition)
	{
		this.stopAtFirstValidatedCondition = stopAtFirstCondition;
	}
	
	/** {@inheritDoc} */
    @Override
	public String toString()
	{
    	return OuterWithLevel.toString(this);
	}
    
    /** {@inheritDoc} */
    @Override
    public void toString(final OuterWithLevel outer)
    	throws IOException
	{
    	// Prints the source definition, not the compiled state, with a blank line before each
    	// import block, callable and executable.
    	outer.writeln("----------------------");
    	outer.write("MRuleExecutionSet : ").writeln(this.getName());
    	outer.write("isStopAtFirstValidatedCondition : ").writeln(Boolean.toString(this.isStopAtFirstValidatedCondition()));
    	if (this.importedClasses != null && !this.importedClasses.isEmpty())
    	{
    		outer.writeln("");
    		for (LocalImportHolder t : this.importedClasses)
    			outer.writeln("import class "+t.getLocalImport());
    	}
    	if (this.importedPackages != null && !this.importedPackages.isEmpty())
    	{
    		outer.writeln("");
    		for (LocalImportHolder t : this.importedPackages)
    			outer.writeln("import package "+t.getLocalImport());
    	}
    	if (this.callables != null && !this.callables.isEmpty())
    	{
    		outer.writeln("");
    		outer.writeln(this.callables.get(0));
    		for (int i = 1; i < this.callables.size();i++)
    		{
    			outer.writeln("");
    			outer.writeln(this.callables.get(i));
    		}
    	}
    	if (this.executables != null && !this.executables.isEmpty())
    	{
    		outer.writeln("");
    		outer.writeln(this.executables.get(0));
    		for (int i = 1; i < this.executables.size();i++)
    		{
    			outer.writeln("");
    			outer.writeln(this.executables.get(i));
    		}
    	}
		outer.writeln("----------------------");
	}
	
	/** {@inheritDoc} */
	@Override
	public MRuleExecutionSet clone()
    {
		// After super.clone, the source lists are replaced: executables and callables are cloned
		// through MAddonsUtils, while the import lists become new ArrayLists holding the same
		// holder objects.
		final MRuleExecutionSet result = (MRuleExecutionSet)super.clone();
		result.executables = MAddonsUtils.cloneAddons(this.executables);
		result.callables = MAddonsUtils.cloneAddons(this.callables);
		result.importedClasses = this.importedClasses == null ? null : new ArrayList<LocalImportHolder>(this.importedClasses);
		result.importedPackages = this.importedPackages == null ? null : new ArrayList<LocalImportHolder>(this.importedPackages);
		return result;
    }
	
	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj)
	{
		// Compares only the five source fields; name, compiled fields and superclass state are not
		// compared.
		if (obj == this)
			return true;
		else if (obj == null || obj.getClass() != this.getClass())
			return false;
		else {
			final MRuleExecutionSet other = (MRuleExecutionSet)obj;
			return
				MBeanUtils.eq(this.stopAtFirstValidatedCondition,other.stopAtFirstValidatedCondition) &&
				MBeanUtils.eq(this.importedPackages,other.importedPackages) &&
				MBeanUtils.eq(this.importedClasses,other.importedClasses) &&
				MBeanUtils.eq(this.executables,other.executables) &&
				MBeanUtils.eq(this.callables,other.callables);
		}
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode()
	{
		// Uses only the flag, executables and callables; the import lists that equals also
		// compares are left out, so equal sets still hash equally. With the flag false, the factor
		// is 1.
		return ((this.stopAtFirstValidatedCondition ? 7 : 1)*
				MBeanUtils.computeHashCode(this.executables)*
				MBeanUtils.computeHashCode(this.callables));
	}

	/**
	 * Hard coded : {@link #RULEEXECUTIONSET_ID}
	 */
	@Override
	public String getImplementationId()
	{
		return RULEEXECUTIONSET_ID;
	}	
	
	// Stands for the compiled set in the compilation context. Its callables and executables
	// properties read and write the outer compiled fields, so optimizer changes land directly in
	// what executeRuleSet runs, and most other methods forward to the outer set. compile, execute
	// and clone throw UnsupportedOperationException, so it serves only as an optimization handle.
	@PersistantProperties(properties = 
	{
		@PersistantProperty(property = "contextFactory"),
		@PersistantProperty(property = "callables",alias="callable"),
		@PersistantProperty(property = "executables",alias="executable")
	})
	private class Optimizer
		extends AbstractAnonymousAddon
		implements IMRuleExecutionSet
	{
		private static final long serialVersionUID = 1L;
		@Override
		public String getImplementationId()
		{
			return RULEEXECUTIONSET_ID+"$Optimizer";
		}
		@Override
		public void toString(final OuterWithLevel outer)
			throws IOException
		{
			outer.write("Optimizer for: ");
			MRuleExecutionSet.this.toString(outer);
		}		
		public Map<String, ? extends ICallable>	getCallables()
		{
			return MRuleExecutionSet.this.cCallables;
		}
		public void setCallables(Map<String, ? extends ICallable> callables)
		{
			MRuleExecutionSet.this.cCallables = callables;
		}
		@Override
		public boolean wasRegistered(final ICompilationContext compilationContext, final IAddon parent, final AddonInfo info)
			throws MRuleValidationException 
		{
			super.wasRegistered(compilationContext, parent, info);
	    	// Callables live in a map rather than a list, so each compiled callable is registered
	    	// here explicitly as a child of this addon.
	    	if (MRuleExecutionSet.this.cCallables != null)
	    		for(Iterator<? extends ICallable> it=MRuleExecutionSet.this.cCallables.values().iterator();it.hasNext();)
	    			compilationContext.registerAddonRecursively(this, it.next());
			return false;
		}
		/** {@inheritDoc} */
		public List<? extends IExecutable> getExecutables()
		{
			return MRuleExecutionSet.this.cExecutables;
		}
		/** {@inheritDoc} */
		public void setExecutables(List<? extends IExecutable> executables)
		{
			MRuleExecutionSet.this.cExecutables = executables;
		}
		/**
		 * @return MRuleExecutionSet.this.getContextFactory()
		 */
		@Override
		public IContextFactory getContextFactory()
		{
			return MRuleExecutionSet.this.getContextFactory();
		}
		/**
		 * MRuleExecutionSet.this.setContextFactory(contextFactory)
		 */
		@Override
		public void setContextFactory(IContextFactory contextFactory)
		{
			MRuleExecutionSet.this.setContextFactory(contextFactory);
		}
		/**
		 * Throws {@link UnsupportedOperationException}
		 */
		@Override
		public void compile(ICompilationContext compilationContext)
			throws MRuleValidationException
		{
			throw new UnsupportedOperationException();
		}
		/**
		 * Throws {@link UnsupportedOperationException}
		 */
		@Override
		public IExecutionResult execute(IExecutionContext executionContext)
			throws MExecutionException
		{
			throw new UnsupportedOperationException();
		}
		@Override
		public void removeProperty(Object key)
		{
			MRuleExecutionSet.this.removeProperty(key);
		}
		@Override
		public Map<Object, Object> getProperties()
		{
			return MRuleExecutionSet.this.getProperties();
		}
		@Override
		public Object getProperty(Object key)
		{
			return MRuleExecutionSet.this.getProperty(key);
		}
		@Override
		public void setProperty(Object key, Object value)
		{
			MRuleExecutionSet.this.setProperty(key, value);
		}
		@Override
		public boolean hasProperty(Object key)
		{
			return MRuleExecutionSet.this.hasProperty(key);
		}
		@Override
		public boolean hasProperties()
		{
			return MRuleExecutionSet.this.hasProperties();
		}
		// Returns null rather than the outer name, while getDefaultObjectFilterInstance still
		// forwards to the outer set.
		@Override
		public String getDefaultObjectFilter()
		{
			return null;
		}
		@Override
		public List<? extends IExecutable> getRules()
		{
			return MRuleExecutionSet.this.cExecutables;
		}
		@Override
		public void setDefaultObjectFilter(String f)
		{
			MRuleExecutionSet.this.setDefaultObjectFilter(f);
		}
		@Override
		public boolean isCompiled()
		{
			return MRuleExecutionSet.this.isCompiled();
		}
		@Override
		public boolean isCacheEnabled()
		{
			return MRuleExecutionSet.this.isCacheEnabled();
		}
		@Override
		public void setCacheEnabled(boolean cacheEnabled)
		{
			MRuleExecutionSet.this.setCacheEnabled(cacheEnabled);
		}
		@Override
		public ObjectFilter getDefaultObjectFilterInstance()
				throws MRuleInternalException
		{
			return MRuleExecutionSet.this.getDefaultObjectFilterInstance();
		}
		@Override
		public MRuleExecutionSetMetadata getMetadata()
		{
			return MRuleExecutionSet.this.getMetadata();
		}
		@Override
		public String getUri()
		{
			return MRuleExecutionSet.this.getUri();
		}
		@Override
		public void setUri(String uri)
		{
			MRuleExecutionSet.this.setUri(uri);
		}
		@Override
		public String getName()
		{
			return MRuleExecutionSet.this.getName();
		}
		@Override
		public Optimizer clone()
		{
			throw new UnsupportedOperationException();
		}
		@Override
		public int getInternalDistinctAddonCacheCount()
		{
			return MRuleExecutionSet.this.getInternalDistinctAddonCacheCount();
		}
		@Override
		public MBeanUtils.ImportHolder getImports()
		{
			return MRuleExecutionSet.this.getImports();
		}
		
		@Override
		public MBeanUtils.ImportHolder generateImports()
		{
			return MRuleExecutionSet.this.generateImports();
		}
	}
	
	// In this class it is called only from the static initializer; an expiry of 0 or less is never
	// enforced.
	private static void checkLicence()
	{
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS)
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
	}
}
