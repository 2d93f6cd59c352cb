/*
 * Turns a head condition, given directly or made by a nested builder, and an ordered list of
 * operator-plus-operand steps into a tree of MConditionSet nodes shaped by operator weight. build
 * resolves the head first and then folds the steps from left to right. A repeated operator joins
 * the current set. A lighter or equal operator wraps the tree built so far. A heavier operator is
 * pushed down onto the last operand. Each step either holds its condition or builds it from its
 * own ConditionBuilder when asked.
 */
package com.dalnevan.mrules.extensions.dsl.factory;

import com.dalnevan.mrules.condition.ICondition;
import com.dalnevan.mrules.condition.MConditionSet;
import com.dalnevan.mrules.operator.logical.ILogicalOperator;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A meta builder for pure MCondition generation.
 * Its main goal is to rebuild the right structure (i.e. the entire meta object graph), by merging, if necessary, condition builders.<br>
 * Conditions chained with the same operator are grouped in one set; an operator of higher weight binds its
 * operands into a nested set, an operator of lower or equal weight wraps the set built so far.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ConditionBuilder {
	// Head operand. When it is null, build fills it from conditionBuilder, and later builds reuse
	// that stored result.
	private ICondition condition;
	private ConditionBuilder conditionBuilder;
	// Steps are applied in list order, and each pairs an operator with its right operand.
	private List<Sub> subCondition;
	
	public ICondition getCondition() {
		return condition;
	}
	public void setCondition(ICondition condition) {
		this.condition = condition;
	}
	public ConditionBuilder getConditionBuilder() {
		return conditionBuilder;
	}
	public void setConditionBuilder(ConditionBuilder conditionBuilder) {
		this.conditionBuilder = conditionBuilder;
	}
	public List<Sub> getSubCondition() {
		return subCondition;
	}
	public void setSubCondition(List<Sub> subCondition) {
		this.subCondition = subCondition;
	}
	
	public ICondition build() {
		if(condition==null) condition=(conditionBuilder==null?null:conditionBuilder.build());
		// With no steps the head is returned as it is, which is null when neither a head nor a
		// builder is set.
		if(subCondition==null||subCondition.isEmpty()) return condition;
		
		// The first step always opens the root set, whatever the weight of its operator.
		MConditionSet output= new MConditionSet(subCondition.get(0).getOperator(), new ArrayList());
		output.getConditions().add(condition);
		output.getConditions().add(subCondition.get(0).getCondition());
		// Keyed by identity, so only the very set objects made in the heavier-operator branch
		// count as nested, whatever their equals reports.
		Map<ICondition, Boolean> nested=new IdentityHashMap<ICondition, Boolean>();
		for(int i=1; i<subCondition.size(); i++) {
			Sub next=subCondition.get(i);
			if(output.getOperator().equals(next.getOperator())) output.getConditions().add(next.getCondition());
			else {
				
				// Lighter or equal operator: the whole tree so far becomes the first operand of a
				// new root set.
				if(output.getOperator().getWeight()>=next.getOperator().getWeight()) {
					MConditionSet o=new MConditionSet(next.getOperator(), new ArrayList());
					o.getConditions().add(output);
					o.getConditions().add(next.getCondition());
					output=o;
				} else {
					// Heavier operator: it binds the last operand. If AND weighs more than OR, a
					// OR b AND c gives OR[a, AND[b, c]], and a further AND d finds the nested
					// AND[b, c] as the last operand and appends d to it.
					MConditionSet parent=output;
					ICondition last=parent.getConditions().get(parent.getConditions().size()-1);
					// Descends along the sets nested here while their operator binds less tightly.
					while(nested.containsKey(last) && ((MConditionSet)last).getOperator().getWeight()<next.getOperator().getWeight()) {
						parent=(MConditionSet)last;
						last=parent.getConditions().get(parent.getConditions().size()-1);
					}
					if(last instanceof MConditionSet && ((MConditionSet)last).getOperator().equals(next.getOperator())) {
						((MConditionSet)last).getConditions().add(next.getCondition());
					} else {
						MConditionSet o=new MConditionSet(next.getOperator(), new ArrayList());				
						o.getConditions().add(last);
						o.getConditions().add(next.getCondition());
						// Replaces the last operand in place, so the new set keeps its position
						// among its siblings.
						parent.getConditions().set(parent.getConditions().size()-1, o);
						nested.put(o, Boolean.TRUE);
					}
				}
			}
		}
		
		return output;
	}

	public String toString() {
		return "("+(condition==null?conditionBuilder:condition)+" "+subCondition+")";
	}

	public static class FakeObject {}
	
	// Common view of a step, so build treats stored conditions and builder-made ones the same way.
	public interface Sub { ICondition getCondition(); ILogicalOperator getOperator();};
	 
	public static class SubCondition implements Sub {
		ILogicalOperator operator;
		ICondition condition;
		
	  	public ILogicalOperator getOperator() {
			return operator;
		}
		public void setOperator(ILogicalOperator operator) {
			this.operator = operator;
		}
		public ICondition getCondition() {
			return condition;
		}
		public void setCondition(ICondition condition) {
			this.condition = condition;
		}
		public String toString() {
			return String.valueOf(operator)   +" "+condition;
		}			
	}

	public static class SubConditionBuilder implements Sub {
		ILogicalOperator operator;
		ConditionBuilder conditionBuilder;
		
	  	/**
	  	 * Delegates to the nested builder on every call. build calls this once for each step.
	  	 */
	  	public ICondition getCondition() {
			return conditionBuilder.build();
		}
	  	public ILogicalOperator getOperator() {
			return operator;
		}
		public void setOperator(ILogicalOperator operator) {
			this.operator = operator;
		}
		public ConditionBuilder getConditionBuilder() {
			return conditionBuilder;
		}
		public void setConditionBuilder(ConditionBuilder conditionBuilder) {
			this.conditionBuilder = conditionBuilder;
		}
		public String toString() {
			return String.valueOf(operator)   +" "+conditionBuilder;
		}			
	}
	
}
