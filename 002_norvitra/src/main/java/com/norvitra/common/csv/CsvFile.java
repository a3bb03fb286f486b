package com.norvitra.common.csv;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is used to incapsulate CSV file structure. Line is a list of strings.
 * List of lines is the file. Work with excisting instance of this class throw addLine method 
 * Line adding. Then new string elements are added to line (addElement method).
 * 
 */
public class CsvFile {
	/**
	 * Each entry is a List of String elements, in the order they were added.
	 */
	List lines = new ArrayList();
	/**
	 * Null until the first addLine, so addElement before any addLine throws NullPointerException.
	 */
	List currentLine;
	
	/**
	 * Adds one more line to csv file structure.
	 */
	public void addLine() {
		currentLine = new ArrayList();
		lines.add(currentLine);
	}
	
	/**
	 * Adds one more line to csv file structure.
	 * @param line list of elements as string to add as a line.
	 */
	public void addLine(List line) {
		// The given list itself is stored, so later addElement calls also append to the caller's
		// list.
		currentLine = line;
		lines.add(currentLine);
	}

	/**
	 * Adds one more string element <code>s</code> to the current line
	 * @param s
	 */
	public void addElement(String s) {
		currentLine.add(s);
	}
	
	/**
	 * Return certain line
	 * @param i Line index
	 */	
	 public List getLine(int i) {
		 return (List) lines.get(i); 
	 }
	 
	 /**
	  * Returns number of lines in the file
	  */
	 public int getLineCount() {
		 return lines.size();
	 }
	 
	 /**
	  * Returns iterator on lines
	  */
	 public Iterator linesIterator() {
		 // Iterates the live list, so adding lines while iterating breaks the iteration.
		 return lines.iterator();
	 }	
}
