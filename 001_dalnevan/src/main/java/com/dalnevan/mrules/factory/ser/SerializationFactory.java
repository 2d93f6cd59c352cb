/*
 * Reads and writes rule execution sets with Java object serialization, optionally wrapped in
 * Base64 text. Reading deserializes one object, casts it to IMRuleExecutionSet and runs the
 * inherited compile before returning it, so the factory's compilation settings apply to each
 * loaded set. Writing serializes the set to the stream, or to a buffer that is then Base64-encoded
 * onto the stream. The Reader, AST and Writer variants always throw. Loading the class runs the
 * same static licence check as the base class.
 */
package com.dalnevan.mrules.factory.ser;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.factory.AbstractRuleExecutionSetFactory;
import com.dalnevan.mrules.set.IMRuleExecutionSet;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class SerializationFactory extends AbstractRuleExecutionSetFactory {

  /**
   * False by default, meaning raw binary. Read and write must use the same setting, since read
   * expects exactly the format write produces.
   */
  private boolean base64;
  
  /**
   * Default constructor
   */
  public SerializationFactory() {
    super();
  }
  
  /**
   * Constructor using the compilation level. For more informations 
   * see {@link AbstractRuleExecutionSetFactory}
   * 
   * @param compilationLevel the compilation level
   */
  public SerializationFactory(CompilationLevel compilationLevel) {
    super(compilationLevel);
  }

  /**
   * Constructor using the compilation context. In this case the factory
   * always uses that context to compile.
   * 
   * @param compilationContext the compilation context
   */
  public SerializationFactory(ICompilationContext compilationContext) {
    super(compilationContext);
  }

  @Override
  public IMRuleExecutionSet read(InputStream is) throws MConfigurationException {
    try {
      InputStream tmp = is;
      if (base64) {
        // The whole input is buffered in memory before decoding; 16384 is only the initial
        // capacity.
        CharArrayWriter sw = new CharArrayWriter(16384);
        int c;
        while ((c = is.read()) != -1) {
          // Each byte value from 0 to 255 is stored as one char, so Base64 ASCII text passes
          // through unchanged.
          sw.write(c);
        }
        sw.flush();
        tmp = new ByteArrayInputStream(Base64.decode(sw.toCharArray()));
      }
      ObjectInputStream objIn = new ObjectInputStream(tmp);
      // Only the first object in the stream is read; any trailing data is ignored.
      Object obj = objIn.readObject();
      // Closing the object stream also closes the caller's stream when Base64 is off.
      objIn.close();
      // An object of another type raises ClassCastException, which is not wrapped in
      // MConfigurationException.
      IMRuleExecutionSet ruleExecutionSet = (IMRuleExecutionSet) obj;
      // Compilation runs before the set is returned. A validation failure is wrapped as
      // MConfigurationException, so callers handle one checked type.
      compile(ruleExecutionSet);
      return ruleExecutionSet;
    } catch (IOException ioe) {
      throw new MConfigurationException(new MessageInfo(MRulesMessages.MRE_SER_DESERIALIZATION), ioe);
    } catch (ClassNotFoundException cnfe) {
      throw new MConfigurationException(new MessageInfo(MRulesMessages.MRE_SER_DESERIALIZATION), cnfe);
    } catch (MRuleValidationException rve) {
      throw new MConfigurationException(rve);
    }
  }

  @Override
  public IMRuleExecutionSet read(Reader r) throws MConfigurationException {
    // Serialized data is binary, so only the InputStream read is supported.
    throw new MConfigurationException(new MessageInfo(MRulesMessages.MRE_BUILDER_UNSUPPORTED_METHOD));
  }

  @Override
  public IMRuleExecutionSet read(Object ruleExecutionSetAst) throws MConfigurationException {
    throw new MConfigurationException(new MessageInfo(MRulesMessages.MRE_BUILDER_UNSUPPORTED_METHOD));
  }

  @Override
  public IMRuleExecutionSet read(Serializable ruleExecutionSetAst) throws MConfigurationException {
    throw new MConfigurationException(new MessageInfo(MRulesMessages.MRE_BUILDER_UNSUPPORTED_METHOD));
  }

  @Override
  public void write(Writer out, IMRuleExecutionSet ruleExecutionSet) throws MConfigurationException, IOException {
    throw new MConfigurationException(new MessageInfo(MRulesMessages.MRE_BUILDER_UNSUPPORTED_METHOD));
  }

  @Override
  public void write(OutputStream out, IMRuleExecutionSet ruleExecutionSet) 
      throws MConfigurationException, IOException {
    // The encoding argument is passed as null, and the three-argument write never reads it.
    write(out, ruleExecutionSet, null);    
  }

  @Override
  public void write(OutputStream out, IMRuleExecutionSet ruleExecutionSet, String encoding)
      throws MConfigurationException, IOException {
    try {
      OutputStream tmp = out;
      if (base64) {
        // Buffering in memory lets the complete serialized form be encoded in one Base64 call.
        tmp = new ByteArrayOutputStream(16384);
      }
      ObjectOutputStream objOut = new ObjectOutputStream(tmp);
      objOut.writeObject(ruleExecutionSet);
      // Close flushes the serialized bytes. Without Base64 it also closes the caller's stream;
      // with Base64 only the buffer is closed, and out stays open.
      objOut.close();
      if (base64) {
        char [] c = Base64.encode(((ByteArrayOutputStream) tmp).toByteArray());
        // Each char is written through write(int), which keeps its low eight bits; this works for
        // Base64 output because its characters are ASCII.
        for (int i=0, l=c.length; i<l; i++) out.write(c[i]);
      }
    } catch (IOException ioe) {
      throw new MConfigurationException(new MessageInfo(MRulesMessages.MRE_SER_SERIALIZATION), ioe);
    }
  }

  /**
   * Returns if the factory uses Base64
   * 
   * @return true or false
   */
  public boolean isBase64() {
    return base64;
  }
  
  /**
   * Sets if the factory should use Base64
   * 
   * @param base64 true or false
   */
  public void setBase64(boolean base64) {
    this.base64 = base64;
  }

  /**
   * Licence check
   */
  private static final String __MODULE_NAME = "BRE";  
  private static final String __LICENCE_VERSION = "2"; 
  /**
   * Stays zero, meaning no expiry, unless the fifth licence field holds a number.
   */
  private static long __LICENCE_ENDS = 0;
  static {
    try {
      Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      String keyData = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhC"
          + "zvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==";
      c.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
          new X509EncodedKeySpec(Base64.decode(keyData.toCharArray()))));
      byte[] d = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
      // The signature check must pass before any field of LC1 is used.
      if (!Arrays.equals(c.doFinal(LicenceHelper.LC2), d)) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }
      String[] ll = LicenceHelper.LC1.split("\\|");
      // A non-numeric fifth field makes parsing fail, which is reported as an invalid licence.
      if (!ll[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(ll[4]);
      if (!__LICENCE_VERSION.equals(ll[1])) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, ll[1]));
      }
      if (!ll[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*")) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      }
      checkLicence();
      LicenceHelper.printLicence(ll);
    } catch(LicenceException e) {
      // Specific licence errors keep their own message, while other failures become the generic
      // invalid-licence error.
      throw e;
    } catch(Exception e) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
  }
  
  private static void checkLicence() {
    // Runs once when the class initialises, so an expiry reached later has no effect on a class
    // that is already loaded.
    if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }

}
