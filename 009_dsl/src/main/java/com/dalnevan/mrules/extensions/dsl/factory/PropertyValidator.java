package com.dalnevan.mrules.extensions.dsl.factory;

import com.dalnevan.dsl.grammar.AdditionalValidator;
import com.dalnevan.dsl.matcher.MatchResult;
import com.dalnevan.util.property.PropertyCompiler;

public class PropertyValidator implements AdditionalValidator<String> {

	private static final long serialVersionUID = 1L;

	@Override
	public MatchResult validate(String value) {
		// Null is not rejected, so matching may still go on.
		if(value==null) return MatchResult.PARTIAL_MATCHED;
		try {
			PropertyCompiler.getInstance().compile(value);
			return MatchResult.MATCHED;
		} catch(Exception e) {
			// not compilable yet: only reject closing brackets that do not match the last opened one
			StringBuilder s=new StringBuilder();
			// Opened brackets are removed once closed: "a(b]" is rejected, while "a(b" stays partial.
			for(int i=0; i<value.length(); i++) {
				if(value.charAt(i)=='('||value.charAt(i)=='[') s.append(value.charAt(i));
				else if(value.charAt(i)==')') {
					if(s.length()==0||s.charAt(s.length()-1)!='(') return MatchResult.NOT_MATCHED;
					s.setLength(s.length()-1);
				}
				else if(value.charAt(i)==']') { 
					if(s.length()==0||s.charAt(s.length()-1)!='[') return MatchResult.NOT_MATCHED;
					s.setLength(s.length()-1);
				}
			}
			// Anything else that fails to compile is still treated as a possible prefix.
			return MatchResult.PARTIAL_MATCHED;
		}
	}

}
