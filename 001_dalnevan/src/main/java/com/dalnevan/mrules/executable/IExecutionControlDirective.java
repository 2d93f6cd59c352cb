package com.dalnevan.mrules.executable;

import com.dalnevan.mrules.addon.IAddon;

import java.io.Serializable;

/**
 * Represent a directive to influence the execution of a rule set.
 *
 */
public interface IExecutionControlDirective extends Serializable
{
   /**
    * Check if the directive must be applied to the given entity.
    *
    * @param entity entity
    * @return true if the directive is applyted to the given entity; false otherwise.
    */
   boolean isApplyingTo(IAddon entity);

   /**
    * Get the type of the directive.
    *
    * @return the type
    */
   String getType();

   /**
    * Get debug information about this directive
    *
    * @return debug info
    */
   String getDebugInfo();
}
