package com.dalnevan.mrules.context.compile;

import com.dalnevan.mrules.addon.IAddon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the information for an {@link IAddon} in a {@link IMRuleExecutionSet}.
 * <br/>
 * You can use any of {@link ICompilationContext#getAddonInfo(IAddon)} or {@link ICompilationContext#getAllUniqueAddons()} to retrieve this information.
 *
 */
public class AddonInfo {

	
	/**
	 * The element in boolean operation graph (MRule instance in most cases, but can be other)
	 */
	private IAddon addon;
	
	/**
	 * Holds the total number of times current addon is used in boolean operation graph
	 */
	private int occurenceCount = 1;
	
	/**
	 * Holds the parents the addon was used in, one entry per use (may contain duplicates if an addon is used several times in the same parent)
	 */
	private List<IAddon> parents = new ArrayList<IAddon>();

	/**
	 * Holds the distinct parents the addon was used in
	 */
	private Set<IAddon> uniqueParents = new HashSet<IAddon>();

	/**
	 * Holds the addons registered as special cache hooks
	 */
	private List<IAddon> specialCacheHooks = new ArrayList<IAddon>();

	/**
	 * Holds all occurrence of addon registration
	 */
	private List<IAddon> allOccurences = new ArrayList<IAddon>();

	/**
	 * Holds the value for the last property registered
	 */
	private Object property;
	
	/**
	 * Default constructor initializing only {@link IAddon} value
	 * 
	 * @param addon		the {@link IAddon} to wrap
	 */
	public AddonInfo(IAddon addon) {
		// The count starts at 1 so that the registration creating this info counts as the first
		// occurrence. The lists start empty and are filled by the registering context.
		super();
		this.addon = addon;
	}

	/**
	 * Returns the {@link IAddon} wrapped
	 * 
	 * @return the {@link IAddon} wrapped
	 */
	public IAddon getAddon() {
		return addon;
	}

	/**
	 * Defines the {@link IAddon} wrapped
	 * 
	 * @param addon		the {@link IAddon} to wrap
	 */
	public void setAddon(IAddon addon) {
		this.addon = addon;
	}

	/**
	 * Returns the number of time the wrapped {@link IAddon} is present is boolean operation graph
	 * 
	 * @return the number of time the wrapped {@link IAddon} is present is boolean operation graph
	 */
	public int getOccurenceCount() {
		return occurenceCount;
	}

	/**
	 * Defines the number of time the wrapped {@link IAddon} is present is boolean operation graph (reserved to {@link ICompilationContext} implementations)
	 * 
	 * @param occurenceCount	the number of time the wrapped {@link IAddon} is present is boolean operation graph
	 */
	public void setOccurenceCount(int occurenceCount) {
		// Not tied to the parents list, so a value set here may differ from the number of recorded
		// parents.
		this.occurenceCount = occurenceCount;
	}

	/**
	 * Returns the list of parents addon was used in
	 * 
	 * @return the list of parents addon was used in
	 */
	public List<IAddon> getParents() {
		// A live list. Registration appends to it directly.
		return parents;
	}

	/**
	 * Returns the set of unique parents addon was used in
	 * 
	 * @return the set of unique parents addon was used in
	 */
	public Set<IAddon> getUniqueParents() {
		return uniqueParents;
	}

	/**
	 * Returns the list of addons registered as special cache hook for current addon 
	 * 
	 * @return the list of addons registered as special cache hook for current addon
	 */
	public List<IAddon> getSpecialCacheHooks() {
		// A live list. Callers add hooks to it directly.
		return specialCacheHooks;
	}

	/**
	 * Returns the list of all addon occurrences
	 * 
	 * @return the list of all addon occurrences
	 */
	public List<IAddon> getAllOccurences() {
		return allOccurences;
	}

	/**
	 * Returns the value for the last property registered
	 * 
	 * @return the value for the last property registered
	 */
	public Object getProperty() {
		return property;
	}

	/**
	 * Defines the value for the last property registered
	 * 
	 * @param property	the value for the last property registered 
	 */
	public void setProperty(Object property) {
		this.property = property;
	}

	/**
	 * Allows to increment the occurrence count for the wrapped addon
	 * 
	 * @return the new count
	 */
	public int incrementOccurenceCount() {
		// Returns the new value, e.g. 2 after the first extra registration.
		return ++occurenceCount;
	}

	/**
	 * Allows to decrement the occurrence count for the wrapped addon
	 * 
	 * @return the new count
	 */
	public int decrementOccurenceCount() {
		// There is no lower bound, so the count can reach 0 or go negative.
		return --occurenceCount;
	}
	
}
