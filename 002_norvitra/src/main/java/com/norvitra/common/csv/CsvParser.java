/*
 * Reads CSV text character by character through a small state machine and builds a CsvFile of
 * lines of string elements; the File overload just opens a stream and hands it to the stream
 * overload. Elements end at a comma, and lines end at LF or CRLF. A CR that is not followed by LF
 * is rejected. When input runs out, the state the machine stopped in decides whether the last
 * element is kept or an error is raised. Any empty final line is then dropped.
 */
package com.norvitra.common.csv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This is CSV parser. A quote inside a double-quoted element is written
 * as three quotes.
 * 
 */
public class CsvParser {
	private final static int STATE_NEXT_ELEMENT = 0;
	private final static int STATE_DOUBLE_QUOTED_STRING = 1;
	private final static int STATE_STRING = 2;
	/**
	 * DOUBLE_QUOTE_1 means one quote was seen inside a quoted element, so it may close the element
	 * or start an escaped quote. DOUBLE_QUOTE_2 means two quotes were seen, and only a third is
	 * accepted.
	 */
	private final static int STATE_DOUBLE_QUOTE_1 = 11;
	private final static int STATE_DOUBLE_QUOTE_2 = 12;
	private final static int STATE_CR = 3;
  
	public CsvFile parse(File f) throws IOException, CsvParserException {
		FileInputStream fis = new FileInputStream(f);
		CsvFile csvFile = parse(fis);		
		fis.close();
		return csvFile;
	}

	public CsvFile parse(InputStream is) throws IOException, CsvParserException {
		int state, nextState;
		int b;
        char ch;
        // InputStreamReader without a charset argument decodes with the platform default charset.
        BufferedReader bis = new BufferedReader(new InputStreamReader(is)); // the charset CsvConverter writes
	    StringBuffer stringBuffer = null;
	    CsvFile csvFile;
		state = STATE_NEXT_ELEMENT;
	    
	   	csvFile = new CsvFile();
	   	// An empty line is created before reading, so the first element has a line to go into;
	   	// after that a new line is opened after each line break.
	   	csvFile.addLine();
	    
        while ((b = bis.read()) != -1) {
        	ch = (char) b;
        	switch (state) { 
        		case STATE_NEXT_ELEMENT:
        			
        			// A fresh buffer is made at the start of every element, so each element's text
        			// begins empty.
        			stringBuffer = new StringBuffer();
        			if (ch == '"') {
        				nextState = STATE_DOUBLE_QUOTED_STRING;
        			} else if (ch == ',') {
        				nextState = STATE_NEXT_ELEMENT;
        				csvFile.addElement(stringBuffer.toString());
        			} else if (ch == '\r') {
        				nextState = STATE_CR;
        			} else if (ch == '\n') {
        				nextState = STATE_NEXT_ELEMENT;
        				csvFile.addElement(stringBuffer.toString());
        				csvFile.addLine();
        			} else {
        				nextState = STATE_STRING;
        				stringBuffer.append(ch);
        			}
        			state = nextState;
        			break;
        		case STATE_STRING:
        			if (ch == '"') {
        				// An element that does not open with a quote may not contain a quote
        				// anywhere.
        				throw new CsvParserException("Character \" should not be used in element that doesn`t start with \"");
        			} else if (ch == ',') {
        				nextState = STATE_NEXT_ELEMENT;
        				csvFile.addElement(stringBuffer.toString());
        			} else if (ch == '\r') {
        				nextState = STATE_CR;
        			} else if (ch == '\n') {
        				nextState = STATE_NEXT_ELEMENT;
        				csvFile.addElement(stringBuffer.toString());
        				csvFile.addLine();
        			} else {
        				stringBuffer.append(ch);
        				nextState = STATE_STRING;
        			}
        			state = nextState;
        			break;
        		case STATE_DOUBLE_QUOTED_STRING:
        			if (ch == '"') { 
        				nextState = STATE_DOUBLE_QUOTE_1;
        			} else {
        				stringBuffer.append(ch);
        				nextState = STATE_DOUBLE_QUOTED_STRING;
        			}
        			state = nextState;
        			break;
        		case STATE_DOUBLE_QUOTE_1:
        			// Tracing "x"""y": x is buffered, then three quotes append one quote and
        			// return to quoted mode, y is buffered, and the final quote plus end of input
        			// yield x"y.
        			if (ch == '"') {
        				nextState = STATE_DOUBLE_QUOTE_2;
        			} else if (ch == ',') {
        				nextState = STATE_NEXT_ELEMENT;
        				csvFile.addElement(stringBuffer.toString());
        			} else if (ch == '\r') {
        				nextState = STATE_CR;
        			} else if (ch == '\n') {
        				nextState = STATE_NEXT_ELEMENT;
        				csvFile.addElement(stringBuffer.toString());
        				csvFile.addLine();
        			} else {
        				throw new CsvParserException("CRLF or ',' expected after closing double-quoue");
        			}
        		    state = nextState;
        			break;
	        	case STATE_DOUBLE_QUOTE_2:
  					if (ch == '"') {
						nextState = STATE_DOUBLE_QUOTED_STRING;
						stringBuffer.append('"');
					} else {
	        			throw new CsvParserException("Third quote expected");
	        		}
		    		state = nextState;
		    		break;
        		// CR is held back until the LF arrives, and the pending element and line are only
        		// committed then.
        		case STATE_CR:
        			if (ch == '\n') {
        				nextState = STATE_NEXT_ELEMENT;
        				csvFile.addElement(stringBuffer.toString());
        				csvFile.addLine();
        				
        			} else {
        				throw new CsvParserException("No LF after CR");
        			}
        			state = nextState;
        			break;
        	}
        }
        nextState = -1;
    	// Flushes the element still being read when input ends; a file ending in NEXT_ELEMENT adds
    	// nothing more here.
    	switch (state) {
			case STATE_STRING:
				csvFile.addElement(stringBuffer.toString());
				break;
			case STATE_DOUBLE_QUOTED_STRING:
    	 		throw new CsvParserException("Unclosed double-quote at the end of the file");
			case STATE_DOUBLE_QUOTE_1:
				nextState = STATE_NEXT_ELEMENT;
        		csvFile.addElement(stringBuffer.toString());
				break;
        	case STATE_DOUBLE_QUOTE_2:
        		throw new CsvParserException("Third quote expected");
		}
  		// Input ending in a line break leaves an empty line opened by addLine, and it is removed
  		// here. For example, "a,b\n" gives one line, ["a","b"].
  		if (csvFile.getLine(csvFile.getLineCount() - 1).size() == 0) {
  			csvFile.lines.remove(csvFile.getLineCount() - 1);
  		}
  		bis.close();
  		return csvFile;
	}
}
