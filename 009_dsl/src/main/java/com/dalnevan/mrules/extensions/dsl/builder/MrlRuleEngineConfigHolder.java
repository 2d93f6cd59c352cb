package com.dalnevan.mrules.extensions.dsl.builder;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.builder.AbstractRuleEngineConfigHolder;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.exception.MRuleInternalRuntimeException;
import com.dalnevan.mrules.factory.IRuleExecutionSetFactory;
import com.dalnevan.mrules.set.IMRuleExecutionSet;
import com.dalnevan.mrules.util.MRulesUtils;
import com.dalnevan.util.MessageCode;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.StringUtils;
import com.dalnevan.util.classloader.ResourceLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Le builder de MRL se configure via ses paramètres. <BR/>
 * <code>parameters</code> contient
 * <ul>
 * <li>la propriété <b>mrlconfigholder.mrlfile</b> lorsque la source de la MRLSet est un fichier, et la valeur de la propriété est le nom d'une ressource accessible avec le classloader
 * de MRules (associés au JAR) ou file:/// pour accéder à un fichier dans le système de fichiers,</li>
 * <li>ou la propriété <b>mrlconfigholder.mrlcontent</b> lorsque le contenu de la MRLSet représente directement le contenu de la MRLSet.</li>
 * </ul>
 * Exactement une de ces deux propriétés doit être renseignée. <BR/>
 * La méthode {@link #init(Map)} valide la présence d'une seule des deux propriétés. Si aucune ou les deux ont été renseignées, une exception est levée.<BR/>
 * Le hash est calculé à partir du contenu de la MRLSet (d'où la nécessité de le charger via {@link #getMrlContent()}.
 * <P>
 */
public class MrlRuleEngineConfigHolder extends AbstractRuleEngineConfigHolder {

  /** Le nom de la ressource correspondant à la MRLSet ou null si renseigné directement via {@link #mrlcontent}. */
  private String mrlfile;

  /** Le contenu de la MRLSet ou null si renseigné via {@link #mrlfile}. */
  private String mrlcontent;

  /** Constructeur par défaut. */
  public MrlRuleEngineConfigHolder() {
  }

  /**
   * Constructeur à partir des propriétés. Voir {@link #init(Map)} pour le détail.
   */
  public MrlRuleEngineConfigHolder(Map<String, String> parameters) throws MConfigurationException {
    init(parameters);
  }

  @Override
  public void init(Map<String, String> parameters) throws MConfigurationException {
    super.init(parameters);

    mrlfile = parameters.get(MrlCustomProperties.mrlconfigholder_mrlfile.getLabel());
    mrlcontent = parameters.get(MrlCustomProperties.mrlconfigholder_mrlcontent.getLabel());

    // The XOR holds only when exactly one value is non-empty. Both missing or both set are
    // rejected, and an empty string counts as missing.
    if (!(StringUtils.isEmpty(mrlfile) ^ StringUtils.isEmpty(mrlcontent))) {
      // The count in the message depends on mrlfile alone: null gives "0", anything else gives
      // "2".
      throw new MConfigurationException(new MessageInfo(MRulesMessages.MRE_BUILDER_ONE_OF_TWO_PARAM,
          MrlCustomProperties.mrlconfigholder_mrlfile.getLabel(), MrlCustomProperties.mrlconfigholder_mrlcontent.getLabel(),
          (mrlfile == null ? "0" : "2")));
    }

  }

  /**
   * The hash is taken over the MRL text itself, so two holders with the same text hash alike
   * whatever their source. A file or resource is read again on every call.
   */
  public String getConfigHash() throws MConfigurationException {
    return StringUtils.getMD5(getMrlContent());
  }

  public IMRuleExecutionSet build() throws MConfigurationException {
    // The reader is always closed, even when the factory throws. A failure while closing is
    // ignored so it cannot replace the result or the original exception.
    Reader r = null;
    try {
      r = getMrlReader();
      IRuleExecutionSetFactory factory = getFactory();
      return factory.read(r);
    } finally {
      if (r != null) {
        try {
          r.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * @return Le contenu de la MRLSet qu'il ait été renseigné directement ({@link #mrlcontent}, ou indirectement à travers une ressource ({@link #mrlfile}).
   */
  protected String getMrlContent() throws MConfigurationException {
    try {
      if (!StringUtils.isEmpty(mrlcontent))
        return mrlcontent;
      // Any IOException while reading is reported as file not found.
      return MRulesUtils.getContent(getMrlReader());
    } catch (IOException e) {
      throw new MConfigurationException(new MessageInfo(MRulesMessages.MRE_BUILDER_FILE_NOT_FOUND), e);
    }
  }

  /** @return Un lecteur sur le contenu de la MRLSet, direct, fichier (file:///) ou ressource du classloader. */
  protected Reader getMrlReader() throws MConfigurationException {
    // Direct content is checked first, the same way as in getMrlContent, so both methods read the
    // same source.
    if (!StringUtils.isEmpty(mrlcontent))
      return new StringReader(mrlcontent);

    if (mrlfile.startsWith("file:///")) {
      File file = new File(mrlfile.replaceFirst("file:///", File.separatorChar == '/' ? "/" : ""));
      try {
        return new InputStreamReader(new FileInputStream(file), Charset.forName("UTF-8"));
      } catch (FileNotFoundException e) {
        throw new MConfigurationException(new MessageInfo(MRulesMessages.MRE_BUILDER_FILE_NOT_FOUND, mrlfile), e);
      }
    }

    // Any other value is looked up as a classloader resource. A missing resource comes back as
    // null and is reported as file not found.
    InputStream resource = ResourceLoader.getResourceAsStream(mrlfile);
    if (resource == null)
      throw new MConfigurationException(new MessageInfo(MRulesMessages.MRE_BUILDER_FILE_NOT_FOUND, mrlfile));

    try {
      // Every JVM must support UTF-8, so this catch is not expected to run.
      return new InputStreamReader(resource, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new MRuleInternalRuntimeException(
          new MessageInfo(
              new MessageCode.DynamicMessageCode("CHARSET", "Unexpected charset exception.")), e);
    }
  }
}
