package com.norvitra.common.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Util class for getting value from a Map 
 * with a list of keys.
 *  
 */
public class MapUtils {

    /**
     * If the item whose 
     * <code>key</code> is in <code>keyList</code> is not 
     * mapped to any value, it is ignored.
     *    
     * @param keyList list of keys to the map
     * @param map map where to get value from. 
     *        Key is of <code>Object</code> type 
     * @return <code>List</code> of values whose keys are
     * 		   both in a specified <code>Map</code> and in 
     * 		   the list of keys
     */
    public static List getValues(List keyList, Map map){
        // Keeps the order and duplicates of keyList. A key mapped to null is skipped like an
        // absent one. With a ConstantMap that has a default, keys it lacks contribute the default
        // value.
        List valueList = new ArrayList();
        
        Iterator itr = keyList.iterator();
        while(itr.hasNext()){
            Object key = itr.next();
            Object value = map.get(key);
            
            if (value!=null){
                valueList.add(value);
            }
        }
        
        return valueList;
    }
    
}
