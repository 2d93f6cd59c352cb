/*
 * Adapts an IConverter to the beanutils Converter interface; MConvertUtilsBean.lookup hands these
 * wrappers to beanutils callers.
 */
package com.dalnevan.util.commons;

import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.IConverter;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;

public class ConverterWrapper implements Converter {

  /**
   * Convertisseur encapsulé.
   */
  private final IConverter converter;
  
  /**
   * Constructeur seul.
   * 
   * @param conv Convertisseur encapsulé
   */
  public ConverterWrapper(IConverter conv) {
    converter = conv;
  }
  
  @Override
  public <T> T convert(Class<T> type, Object value) {
    try {
      // A String target goes to convertToString, and type.cast fits its String result to T; a
      // checked UtilsException is rethrown as unchecked ConversionException because
      // Converter.convert declares no checked exceptions.
      if (type == String.class) {
        return type.cast(converter.convertToString(value));
      }
      
      return converter.convertToType(type, value);
    } catch (UtilsException e) {
      throw new ConversionException(e);
    }
  }

  public IConverter getWrappedConverter() {
    return converter;
  }
}
