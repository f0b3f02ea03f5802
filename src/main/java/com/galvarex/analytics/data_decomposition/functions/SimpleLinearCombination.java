/*
 * Sums the outputs of a growing list of functions at the same input; functions can be added after
 * construction, and an empty list yields NaN.
 */
package com.galvarex.analytics.data_decomposition.functions;

import java.util.ArrayList;
import java.util.Collection;

public class SimpleLinearCombination implements Function {

	private Collection<Function> functions = new ArrayList<>();
	
	public SimpleLinearCombination(final Collection<Function> functions) {
		this.functions.addAll(functions);
	}
	
	public void addFunction(final Function f) {
		this.functions.add(f);
	}
	
	public boolean isValid() {
		return !functions.isEmpty();
	}
	
	public int size() {
		return functions.size();
	}
	
	@Override
	public double apply(final double x) {
		if(!this.isValid()) {
			return Double.NaN;
		}
		
		double result = 0;
		for(Function f : functions) {
			// This is a plain unweighted sum: if f1(x)=2 and f2(x)=3, the result is 5.
			result = result + f.apply(x);
		}
		return result;
	}

}
