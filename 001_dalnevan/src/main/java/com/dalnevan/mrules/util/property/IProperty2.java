package com.dalnevan.mrules.util.property;

import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.util.property.IProperty;
import com.dalnevan.util.property.IPropertySource;

public interface IProperty2 extends IProperty {
	/**
	 * Permet a la propriete de passer une etape d'optimisation de son acces.
	 * 
	 * @param ctxt
	 * @param source
	 */
	void optimize(ICompilationContext ctxt, IPropertySource source) throws MRuleValidationException;

	/**
	 * Renvoie 'true' si la propriété est une variable locale
	 */
	boolean isLocalVar();

	/**
	 * Renvoi 'true' si la propriété est une global
	 */
	boolean isGlobalVar();

	/**
	 * True for any variable, local or global. ConstantProperty2 answers false and
	 * GlobalVarProperty answers true.
	 */
	boolean isVar();

	/**
	 * Methode appelée lorque le parent de la propriete est enregistré dans la
	 * base. On va donc enregistrer l'ensemble des accessors utilises par
	 * l'expression de la propriété.
	 * 
	 * @param ctxt
	 * @param parent
	 * @throws MRuleValidationException
	 */
	void parentWasRegistered(ICompilationContext ctxt, IAddon parent)
			throws MRuleValidationException;
}
