package com.dalnevan.mrules.extensions.dsl.factory;

import com.dalnevan.util.io.CharDetector;
import com.dalnevan.util.io.PatternCharDetector;
import com.dalnevan.util.io.PatternCharDetectorFactory;

import java.util.regex.Pattern;

/**
 * Detects the end of a class name, array brackets included.
 *
 */
@SuppressWarnings("nls")
public class ClassEndCharDetectorFactory extends PatternCharDetectorFactory {

	public ClassEndCharDetectorFactory() {
		super();
		
		// A class is only defined by java syntax so all we need is to detect a unauthorized char for a
		// class name or a package name.
		setPattern(Pattern.compile("[^\\w$.\\[\\]]"));
		
		setStopAtWhiteSpace(true);
	}

	/**
	 * Each detector returned here keeps its own bracket depth, so one instance tracks one class
	 * name.
	 */
	public CharDetector detector() {
		return new PatternCharDetector(getEscapeChar(), isStopAtWhiteSpace(), getPattern()) {
			int groups = 0;
			
			@Override
			public boolean detect(char c) {
				
				// Brackets are counted by depth. For "int[][]" the depth goes 1, 0, 1, 0, and a
				// ']' at depth 0 ends the name.
				if (c == '['){
					groups++;
					return false;
				}
				
				// an unmatched closing bracket ends the class name
				if (c == ']'){
					if (groups == 0){
						return true;
					}
					
					groups--;
					return false;
				}
				
				return super.detect(c);
			} 
		};
	}

}
