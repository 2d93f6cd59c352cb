/*
 * Replaces beanutils' conversion registry with the library's shared ConvertUtils default instance:
 * convert, lookup, register and deregister calls are forwarded there, so changes made through any
 * MConvertUtilsBean affect the same shared registry. Checked UtilsException failures are rethrown
 * as beanutils ConversionException. Converters cross the boundary wrapped in ConverterWrapper on
 * lookup, and as IConverterWrapper or a rebuilt DateConverter on register.
 */
package com.dalnevan.util.commons;

import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;
import com.dalnevan.util.convert.DateConverter;
import com.dalnevan.util.convert.IConverter;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.converters.DateTimeConverter;

public class MConvertUtilsBean extends ConvertUtilsBean {

  /*
   * === === === PUBLIC === === === === === === === ===
   */
  public String convert(final Object source) {
    try {
      return ConvertUtils.getDefaultInstance().cast(String.class, source);
    } catch (UtilsException e) {
      throw new ConversionException(e);
    }
  }

  public Object convert(final String source, final Class<?> clazz) {
    try {
      return ConvertUtils.getDefaultInstance().convert(clazz, source);
    } catch (UtilsException e) {
      throw new ConversionException(e);
    }
  }

  public Object convert(final String[] source, final Class<?> clazz) {
    try {
      return ConvertUtils.getDefaultInstance().convert(clazz, source);
    } catch (UtilsException e) {
      throw new ConversionException(e);
    }
  }

  public Object convert(final Object source, final Class<?> clazz) {
    try {
      return ConvertUtils.getDefaultInstance().convert(clazz, source);
    } catch (UtilsException e) {
      throw new ConversionException(e);
    }
  }

  public Converter lookup(Class<?> clazz) {
    IConverter conv = ConvertUtils.getDefaultInstance().lookup(clazz);
    // An unknown class yields null rather than a wrapper, and each successful lookup builds a
    // fresh ConverterWrapper, so two lookups never return the same instance.
    if (conv == null) {
      return null;
    } else {
      return new ConverterWrapper(conv);
    }
  }

  public Converter lookup(Class<?> sourceType, Class<?> targetType) {
    IConverter conv = ConvertUtils.getDefaultInstance().lookup(sourceType, targetType);
    if (conv == null) {
      return null;
    } else {
      return new ConverterWrapper(conv);
    }
  }

  /**
   * This method and register(boolean, boolean, int) both reset the shared registry to its default
   * converters, undoing every earlier registration.
   */
  public void deregister() {
    ConvertUtils.getDefaultInstance().registerDefaultConverters();
  }

  public void register(boolean throwException, boolean defaultNull, int defaultArraySize) {
    ConvertUtils.getDefaultInstance().registerDefaultConverters();
  }

  public void deregister(Class<?> clazz) {
    ConvertUtils.getDefaultInstance().deregister(clazz);
  }

  public void register(Converter converter, Class<?> clazz) {
    ConvertUtils convertUtils = ConvertUtils.getDefaultInstance();

    Class<?>[] types = {clazz};

    IConverter wrapper;
    // A beanutils DateTimeConverter is rebuilt as the library's DateConverter, copying its locale,
    // time zone and first pattern as the preferred one; null patterns give a null preferred
    // pattern.
    if (converter instanceof DateTimeConverter) {
      DateConverter dateConverter = new DateConverter();
      dateConverter.setLocale(((DateTimeConverter) converter).getLocale());
      dateConverter.setPreferredPattern(((DateTimeConverter) converter).getPatterns() == null ? null : ((DateTimeConverter) converter).getPatterns()[0]);
      dateConverter.setTimeZone(((DateTimeConverter) converter).getTimeZone());

      wrapper = dateConverter;

    } else if (converter == null) {
      wrapper = null;
    } else {
      // Any other converter is wrapped so that it reports clazz as its only type.
      wrapper = new IConverterWrapper(converter, types);
    }

    convertUtils.registerConverter(wrapper, clazz);
  }
}
