/*
 * Turns a left operand, given directly or made by a nested builder, and an ordered list of
 * operator-plus-right-operand steps into a tree of MSingleMathOperation nodes. build folds the
 * steps from left to right. A repeated operator, or a lighter or equal one, makes the result so
 * far the left side of a new operation. A heavier operator replaces only the current right operand
 * with a new operation. Each step holds its right operand or builds it from its own MathBuilder.
 */
package com.dalnevan.mrules.extensions.dsl.factory;

import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.accessor.arithmetic.MSingleMathOperation;
import com.dalnevan.mrules.operator.math.IMathOperator;

import java.util.List;

/**
 * A meta builder for pure {@link IReadAccessor} generation.
 * Its main goal is to rebuild the right structure (i.e. the entire meta object graph), by merging, if necessary, builders.<br>
 * Example:
 * /1 + 2 * 3 - 4/<br>
 * This class is designed to build:<br>
 *         -<br>
 *         / \<br>
 *         + 4<br>
 *         / \<br>
 *       1 *  <br>              
 *        / \<br>
 *       2 3<br>
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class MathBuilder {
	// Head operand. build stores the nested builder's result here, and later builds reuse it.
	private IReadAccessor left;
	private MathBuilder mathBuilder;
	private List<Sub> subMath;
	
	public IReadAccessor getLeft() {
		return left;
	}
	public void setLeft(IReadAccessor left) {
		this.left = left;
	}
	public MathBuilder getMathBuilder() {
		return mathBuilder;
	}
	public void setMathBuilder(MathBuilder mathBuilder) {
		this.mathBuilder = mathBuilder;
	}
	public List<Sub> getSubMath() {
		return subMath;
	}
	public void setSubMath(List<Sub> subMath) {
		this.subMath = subMath;
	}
	
	public IReadAccessor build() {
		if(left==null) left=(mathBuilder==null?null:mathBuilder.build());
		// Without steps the head is the result, and it can be null.
		if(subMath==null||subMath.isEmpty()) return left;
		MSingleMathOperation result=new MSingleMathOperation(left, subMath.get(0).getRight(), subMath.get(0).getOperator());
		for(int i=1; i<subMath.size(); i++) {
			Sub next=subMath.get(i);
			// The same operator chains to the left: 1 - 2 - 3 becomes (1 - 2) - 3.
			if(result.getOperator().equals(next.getOperator())) result=new MSingleMathOperation(result, next.getRight(), next.getOperator());
			else {
				// A heavier operator takes the current right operand as its left. If * outweighs
				// +, then 1 + 2 followed by * 3 gives 1 + (2 * 3). The root stays +, so a later
				// heavier step works on that right side again.
				if(result.getOperator().getWeight()<next.getOperator().getWeight()) result.setRight(new MSingleMathOperation(result.getRight(), next.getRight(), next.getOperator()));
				else {
					// Lighter or equal operator: if - weighs the same as +, then 1 + (2 * 3)
					// followed by - 4 gives (1 + (2 * 3)) - 4, the tree in the class example.
					result=new MSingleMathOperation(result, next.getRight(), next.getOperator());
				}
			}
		}
		return result;
	}
	
	public String toString() {
		return "("+(left==null?mathBuilder:left)+" "+subMath+")";
	}
	
	public static class Right implements Sub {
		IMathOperator operator;
		IReadAccessor right;
		
		public IMathOperator getOperator() {
			return operator;
		}
		public void setOperator(IMathOperator operator) {
			this.operator = operator;
		}
		public IReadAccessor getRight() {
			return right;
		}
		public void setRight(IReadAccessor right) {
			this.right = right;
		}
		public String toString() {
			return String.valueOf(operator)+" "+right;
		}		
		
	}
	
	public static class RightBuilder implements Sub {
		IMathOperator operator;
		MathBuilder rightBuilder;
		
		public IMathOperator getOperator() {
			return operator;
		}
	  	public IReadAccessor getRight() {
			// Builds the right operand from the nested builder on every call.
			return rightBuilder.build();
		}
		public void setOperator(IMathOperator operator) {
			this.operator = operator;
		}
		public MathBuilder getRightBuilder() {
			return rightBuilder;
		}
		public void setRightBuilder(MathBuilder rightBuilder) {
			this.rightBuilder = rightBuilder;
		}
		public String toString() {
			return String.valueOf(operator)+" "+rightBuilder;
		}	
	}
	
	public interface Sub { IReadAccessor getRight(); IMathOperator getOperator();};
	public static class FakeObject {}
}
