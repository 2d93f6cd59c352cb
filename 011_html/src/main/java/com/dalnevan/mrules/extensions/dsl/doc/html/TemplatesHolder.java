/*
 * Resolves an HTML template location for a class: the strict handler lookup first, then a
 * same-named .html resource on the classpath, then the inherited lookup.
 */
package com.dalnevan.mrules.extensions.dsl.doc.html;

import com.dalnevan.dsl.doc.HandlersHolder;
import com.dalnevan.util.classloader.ResourceLoader;

public class TemplatesHolder<C> extends HandlersHolder<C, String> {
	@Override
	public String getHandlerInstance(Class<? extends C> clazz) {
		String result = getStrictHandler(clazz);

		if (result == null) {
			// try to find the template next to the class in the classpath
			String templatePath = clazz.getName().replace('.', '/') + ".html";
			if (ResourceLoader.getResource(templatePath) != null) {
				result = "classpath:/" + templatePath;
			}
		}

		if (result == null) {
			result = super.getHandlerInstance(clazz);
		}

		return result;
	}
}
