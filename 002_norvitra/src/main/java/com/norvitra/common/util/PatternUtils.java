package com.norvitra.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for regex Pattern
 */
public final class PatternUtils {

    /**
     * The regex pattern
     * @param pattern the regex pattern
     * @param message the message to search
     * @return the first group (group(1))of the
     * 			pattern or null if nothing found. 
     * 			Does not throw any exception.
     */
    public static String getFirstGroup(Pattern pattern, String message){
        String firstGroup = null;
        
        Matcher matcher = pattern.matcher(message);
        // The result of find is ignored. When nothing matched, or the pattern has no group 1,
        // group(1) throws and the catch turns that into null.
        matcher.find();
        
        try{
            firstGroup = matcher.group(1);
        }catch(Exception _t){
            firstGroup = null;
        }
        
        return firstGroup;
    }
}
