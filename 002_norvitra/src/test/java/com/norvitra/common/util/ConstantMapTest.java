/*
 * Checks ConstantMap on one shared instance that an initializer block fills and closes: lookups,
 * the null key, the default value, and that writes throw once the map is closed.
 */
package com.norvitra.common.util;

import java.util.HashMap;

import junit.framework.Assert;
import junit.framework.TestCase;
import junit.textui.TestRunner;

/**
 * Unittest for ConstantMap
 * 
 * @see ConstantMap
 */
public class ConstantMapTest extends TestCase{
	
	/** Test ConstantMap. */
	public static ConstantMap CONSTANT_MAP = new ConstantMap() 
	{
	   {
	       put("key_1", "value_1");
	       put("key_2", "value_2");
	       put("key_3", "value_3");
	       put(null, "value_NULL");
	       setDefault("value_DEFAULT");
	       // Closing must come after the puts, because any later put throws
	       // UnsupportedOperationException; the write tests below depend on the map being closed.
	       close();
	   }
	};
	
    public static void main(String args[]) { 
        TestRunner.run(
        	ConstantMapTest.class);
    } 

    public void testGet() {
        Assert.assertEquals(CONSTANT_MAP.get("key_1"), "value_1");
        Assert.assertEquals(CONSTANT_MAP.get("key_2"), "value_2");
        Assert.assertEquals(CONSTANT_MAP.get("key_3"), "value_3");
    }
    
    public void testPut() {
        try{
            CONSTANT_MAP.put("key_4", "value_4");
            //fail() if the mapping is added
            Assert.fail();
        }catch(UnsupportedOperationException _t){
            //expect this exception
        }
    } 
    
    public void testPutAll() {
        HashMap toAdd = new HashMap();
        toAdd.put("key_4", "value_4");
        toAdd.put("key_5", "value_5");
        
        try{
            // This throws only because the map is closed and toAdd is not empty; an empty map
            // would pass through without an exception.
            CONSTANT_MAP.putAll(toAdd);
            //fail() if the mapping is added
            Assert.fail();
        }catch(UnsupportedOperationException _t){
            //expect this exception
        }
    }
	
    public void testNullKeyValue() {
        Assert.assertEquals(CONSTANT_MAP.get(null), "value_NULL");
    }

    public void testDefaultValue() {
        // Passes because containsKey is false for this key, so get returns the registered default
        // instead of null.
        Assert.assertEquals(
                CONSTANT_MAP.get("non-existing key"), 
                "value_DEFAULT");
    }
    
    public void testRemove() {
        Assert.assertTrue(CONSTANT_MAP.containsKey("key_1"));
        try{
            // The exception is caught here, and the assertion that follows checks that key_1 is
            // still mapped.
            CONSTANT_MAP.remove("key_1");
        }catch(UnsupportedOperationException _t){
            //expect this happens
        }
        
        //mapping should remain unchanged
        Assert.assertTrue(CONSTANT_MAP.containsKey("key_1"));
    }


}
