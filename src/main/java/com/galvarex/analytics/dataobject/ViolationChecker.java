/*
 * Turns an observed value, an operator id and a threshold into a state code, with null meaning no
 * violation. Numeric operators 1 to 6 and string operators 7 to 12 and 21 to 24 each produce their
 * own codes.
 */
package com.galvarex.analytics.dataobject;

import org.apache.log4j.Logger;

public class ViolationChecker {
	private static final Logger logger = Logger.getLogger(ViolationChecker.class);
	/**
	 * For example, operator 2 with observed 80 and threshold 75 gives 1, observed 75 gives 15, and
	 * observed 70 gives null. Operator 3 with observed 70 gives 2.
	 */
	public static Integer checkForNumericViolation(double observedValue,
			int htOperator, double thresholdValue) {
		
		Integer stateResult = null;
		// Double.compare places NaN above every number and -0.0 below 0.0. So an observed NaN
		// violates operator 1, and -0.0 is not equal to a threshold of 0.0.
		int compare = Double.compare(observedValue, thresholdValue);
		switch (htOperator) {
			case 1:
				if(compare > 0) 
				 {
					stateResult = 1;
				}
				break;
			case 2:
				if(compare > 0) 
				 {
					stateResult = 1;
				} else if(compare == 0) 
			 	{
				stateResult = 15;
			 	}
				break;
			
			case 3:
				if(compare < 0) 
			 {
				stateResult = 2;
			 }
				break;
			case 4:
				if(compare < 0) 
				 {
					stateResult = 2;
				} else if(compare == 0) 
			 	{
				stateResult = 15;
			 	}
				break;
			case 5:
				 if( compare == 0)
			 {
				stateResult = 15;
			 }
				break;
			// Any value that differs from the threshold yields 16, which is the inverse of
			// operator 5.
			case 6:
				if( compare != 0) {
				stateResult = 16;
			 }
				break;
			// An unknown operator is logged, and the method returns null as if there were no
			// violation.
			default:
				logger.error("Unsupported threshold operator Id: " + htOperator);
				 
				 break;
		};
		if(logger.isDebugEnabled()) {
			if(stateResult == null) {
				logger.debug("Numeric Condition not violated");
			} else {
				logger.debug("Numeric Condition violated");
			}
		}

		return stateResult;
	}
	
	//returns null if no threshold violation is observed
	public static Integer checkForStringViolation(String observedValue,
			int operator, String thresholdValue) {
		// A null observation is never a violation, whatever the operator.
		if (observedValue == null) {
			return null;
		}
		Integer stateResult = null;
        switch (operator) {
                case 7:
                        // Comparisons from 7 to 22 lowercase both sides, so they ignore case, and
                        // thresholdValue must not be null.
                        if (observedValue.toLowerCase().equals(thresholdValue.toLowerCase())) {
                               stateResult = 15;
                        }
                        break;
                case 8:
	                if (!observedValue.toLowerCase().equals(thresholdValue.toLowerCase())) {
                            stateResult = 16;
	                    }
                        break;
                case 9:
                        // For example, operator 9 with observed "DiskA" and threshold "disk" gives
                        // 18.
                        if (observedValue.toLowerCase().startsWith(thresholdValue.toLowerCase())) {
                            stateResult = 18;
                        }
                        break;
                case 10:
                        if (observedValue.toLowerCase().endsWith(thresholdValue.toLowerCase())) {
                                stateResult = 19;
                }
                        break;
                case 11:
                        if (!observedValue.toLowerCase().startsWith(thresholdValue.toLowerCase())) {
                            stateResult = 20;
                        }
                        break;
                case 12:
                        if (!observedValue.toLowerCase().endsWith(thresholdValue.toLowerCase())) {
                                stateResult = 21;
                }
                        break;
        
                // 21 and 22 act as operator ids here and also appear above as result codes; the
                // two uses are separate.
                case 21:
                        if (observedValue.toLowerCase().contains(thresholdValue.toLowerCase())) {
                                stateResult = 22;
                }
                        break;
                case 22:
                        if (!observedValue.toLowerCase().contains(thresholdValue.toLowerCase())) {
                                stateResult = 23;
                }
                        break;
                case 23:
                        // The regex operators 23 and 24 are case-sensitive and must match the
                        // whole observed string.
                        if (observedValue.matches(thresholdValue)) {
                                stateResult = 24;
                }
                        break;
                case 24:
                        if (!observedValue.matches(thresholdValue)) {
                                stateResult = 25;
                }
                        break;                  

                default:
                        logger.error("Unsupported threshold operator Id: " + operator);
        }
		if(logger.isDebugEnabled()) {
			if(stateResult == null) {
				logger.debug("String Condition not violated");
			} else {
				logger.debug("String Condition violated");
			}
		}
        return stateResult;
	
	}
	
}
