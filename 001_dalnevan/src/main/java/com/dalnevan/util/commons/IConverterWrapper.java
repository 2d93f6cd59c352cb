/*
 * Adapts a beanutils Converter to the library's IConverter interface, the reverse of
 * ConverterWrapper; MConvertUtilsBean.register uses it to store beanutils converters in the shared
 * ConvertUtils registry. Each conversion is delegated to the one wrapped Converter with the
 * requested target class, while both collection conversions throw UnsupportedOperationException.
 */
package com.dalnevan.util.commons;

import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.convert.ConvertException;
import com.dalnevan.util.convert.IConverter;

import java.util.Collection;

import org.apache.commons.beanutils.Converter;

public class IConverterWrapper implements IConverter {

  private final Converter converter;

  /**
   * Returned as is by getTypes; MConvertUtilsBean passes a one-element array holding the class the
   * converter is registered under.
   */
  private final Class<?>[] types;

  public IConverterWrapper(Converter converter, Class<?>... types) {
    this.converter = converter;
    this.types = types;
  }

  public Converter getWrappedConverter() {
    return converter;
  }

  @Override
  public Object stringConversion(Object sourceObject) throws ConvertException {
    return converter.convert(String.class, sourceObject);
  }

  @Override
  public String convertToString(Object sourceObject) throws ConvertException {
    return (String) converter.convert(String.class, sourceObject);
  }

  @Override
  public Object convertArrayToString(Object sourceArray) throws ConvertException {
    // String[] is the target for a single dimension or a non-array source; for two or more
    // dimensions the target is the class of the empty array MBeanUtils.newArray builds with that
    // dimension count.
    Class<?> clazz = String[].class;

    int dim;
    if ((dim = MBeanUtils.getDimensionsCount(sourceArray)) > 1) {
      clazz = MBeanUtils.newArray(String.class, 0, dim).getClass();
    }

    return converter.convert(clazz, sourceArray);
  }

  @Override
  public Collection<?> convertCollectionToString(Object sourceList) {
    throw new UnsupportedOperationException("convertCollectionToString is not supported");
  }

  @Override
  public Object typeConversion(Class<?> destType, Object sourceObject) throws ConvertException {
    return converter.convert(destType, sourceObject);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T convertToType(Class<T> destType, Object sourceObject) throws ConvertException {
    // The cast is unchecked, so a converter returning another type fails only where the caller
    // uses the result as T.
    return (T) converter.convert(destType, sourceObject);
  }

  @Override
  public Object convertArrayToType(Class<?> destType, Object sourceArray) throws ConvertException {
    return converter.convert(destType, sourceArray);
  }

  @Override
  public Collection<?> convertCollectionToType(Class<?> destType, Object sourceList) throws ConvertException {
    throw new UnsupportedOperationException("convertCollectionToType is not supported");
  }

  @Override
  public Class<?>[] getTypes() {
    return types;
  }
}
