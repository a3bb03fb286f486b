/*
 * Exercises a CSV parser and converter. Parser tests feed byte strings to CsvParser.parse and
 * check the line count and element text of the resulting CsvFile, or catch CsvParserException and
 * compare its message exactly. Converter tests build a CsvFile with addLine and then addElement,
 * and compare the bytes CsvConverter.convert writes. In these cases each addElement lands on the
 * most recently added line. Inside a quoted field, these cases write a literal quote as three
 * quote characters.
 */
package com.norvitra.common.csv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import junit.framework.TestCase;

public class CsvTest extends TestCase {
	
	public void testParserNoDoubleQuoutes() throws IOException, CsvParserException {
		CsvParser parser = new CsvParser();
		// The input has no trailing newline, yet the final "1,2,3" still counts as a second line.
		InputStream bais = new ByteArrayInputStream("rev,trty,erew,rtrtr\n1,2,3".getBytes());
		CsvFile csvFile;
		csvFile = parser.parse(bais);
		assertTrue(csvFile.getLineCount() == 2);
		List line = csvFile.getLine(0);
		List line1 = csvFile.getLine(1);
		assertTrue(line.size() == 4);
		assertEquals("rev", (String) line.get(0));		
		assertEquals("trty", (String) line.get(1));		
		assertEquals("erew", (String) line.get(2));		
		assertEquals("rtrtr", (String) line.get(3));		
		assertTrue(line1.size() == 3);
		assertEquals("1", (String) line1.get(0));		
		assertEquals("2", (String) line1.get(1));		
		assertEquals("3", (String) line1.get(2));		
	}

	public void testParserNoDoubleQuoutesErrorQuoute() throws IOException, CsvParserException {
		// The quote sits in the middle of a field that did not open with a quote, so parsing must
		// fail.
		String s = "rev,trty,erew,rt\"rtr\n1,2,3";
		try { 
			CsvParser parser = new CsvParser();
			InputStream bais = new ByteArrayInputStream(s.getBytes());
			CsvFile csvFile;
			csvFile = parser.parse(bais);
			// This is reached only if parse returns normally, and it fails the test.
			assertTrue("CsvParserException should be thrown", false);
		} catch (CsvParserException e) {
			System.out.println(e.getMessage());
			// The message is compared character for character, backtick included, so rewording the
			// parser's message breaks this test.
			assertEquals("Character \" should not be used in element that doesn`t start with \"", e.getMessage());
		}
	}
	
	public void testParserDoubleQuoutes() throws IOException, CsvParserException {
		CsvParser parser = new CsvParser();
		// The comma inside the quoted field is kept as text, so the first line has 3 elements
		// rather than 4.
		InputStream bais = new ByteArrayInputStream("rev,\"trty,erew\",rtrtr\n1,2,3".getBytes());
		CsvFile csvFile;
		csvFile = parser.parse(bais);
		assertTrue(csvFile.getLineCount() == 2);
		List line = csvFile.getLine(0);
		List line1 = csvFile.getLine(1);
		assertTrue(line.size() == 3);
		assertEquals("rev", (String) line.get(0));		
		assertEquals("trty,erew", (String) line.get(1));		
		assertEquals("rtrtr", (String) line.get(2));		
		assertTrue(line1.size() == 3);
		assertEquals("1", (String) line1.get(0));		
		assertEquals("2", (String) line1.get(1));		
		assertEquals("3", (String) line1.get(2));		
	}
	
	public void testParserDoubleQuoutesWithQuote() throws IOException, CsvParserException {
		CsvParser parser = new CsvParser();
		InputStream bais = new ByteArrayInputStream("\"\"\"\"rev\",\"trty,\"\"\"erew\",rtrtr\n1,2,\"3\"\"\"\"".getBytes());
		CsvFile csvFile;
		csvFile = parser.parse(bais);
		assertTrue(csvFile.getLineCount() == 2);
		List line = csvFile.getLine(0);
		List line1 = csvFile.getLine(1);
		assertTrue(line.size() == 3);
		// Four quotes before rev read as an opening quote plus one literal quote, and the quote
		// after rev closes the field.
		assertEquals("\"rev", (String) line.get(0));		
		assertEquals("trty,\"erew", (String) line.get(1));		
		assertEquals("rtrtr", (String) line.get(2));		
		assertTrue(line1.size() == 3);
		assertEquals("1", (String) line1.get(0));		
		assertEquals("2", (String) line1.get(1));		
		assertEquals("3\"", (String) line1.get(2));		
	}
	
	public void testEndingCRLF() throws IOException, CsvParserException {
		CsvParser parser = new CsvParser();
		// A newline right at the end of the input must not produce an empty third line.
		InputStream bais = new ByteArrayInputStream("rev,\"trty,erew\",rtrtr\n1,2,3\n".getBytes());
		CsvFile csvFile;
		csvFile = parser.parse(bais);
		assertTrue(csvFile.getLineCount() == 2);
		List line = csvFile.getLine(0);
		List line1 = csvFile.getLine(1);
		assertTrue(line.size() == 3);
		assertEquals("rev", (String) line.get(0));		
		assertEquals("trty,erew", (String) line.get(1));		
		assertEquals("rtrtr", (String) line.get(2));		
		assertTrue(line1.size() == 3);
		assertEquals("1", (String) line1.get(0));		
		assertEquals("2", (String) line1.get(1));		
		assertEquals("3", (String) line1.get(2));		
	}	
		
	public void testParserNoThirdDoubleQuoutesErrorQuoute() throws IOException, CsvParserException {
		// The field still runs from rtr into the second line. After two quotes comes a space where
		// a third quote is required, and that raises this error.
		String s = "rev,trty,erew,\"rtr\n1,2,3\"\" \"";
		try { 
			CsvParser parser = new CsvParser();
			InputStream bais = new ByteArrayInputStream(s.getBytes());
			CsvFile csvFile;
			csvFile = parser.parse(bais);
			assertTrue("CsvParserException should be thrown", false);
		} catch (CsvParserException e) {
			System.out.println(e.getMessage());
			assertEquals("Third quote expected", e.getMessage());
		}
	}

	public void testParserNoEndingDoubleQuouteErrorQuoute() throws IOException, CsvParserException {
		// The three quotes at the end form a literal quote, so the field opened before rtr is
		// still open when the input ends.
		String s = "rev,trty,erew,\"rtr\n1,2,3\"\"\"";
		try { 
			CsvParser parser = new CsvParser();
			InputStream bais = new ByteArrayInputStream(s.getBytes());
			CsvFile csvFile;
			csvFile = parser.parse(bais);
			assertTrue("CsvParserException should be thrown", false);
		} catch (CsvParserException e) {
			System.out.println(e.getMessage());
			assertEquals("Unclosed double-quote at the end of the file", e.getMessage());
		}
	}
	
	/**
	 * Round trip of a non-ASCII letter. This passes only if the converter's output encoding and
	 * the parser's input decoding agree.
	 */
	public void testConverterAndParserKeepAccentedLetters() throws IOException, CsvParserException {
		CsvFile f = new CsvFile();
		f.addLine();
		f.addElement("caf\u00e9");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		new CsvConverter().convert(f, baos);
		assertEquals("caf\u00e9", new CsvParser().parse(new ByteArrayInputStream(baos.toByteArray())).getLine(0).get(0));
	}

	public void testConverter() throws IOException {
		CsvFile f = new CsvFile();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		(new CsvConverter()).convert(f, baos);
		// A CsvFile with no lines converts to zero bytes.
		assertEquals("", new String(baos.toByteArray()));
	}
	
	public void testConverter1() throws IOException {
		CsvFile f = new CsvFile();
		f.addLine();
		f.addElement("abc123");
		f.addElement("abc123432");
		f.addElement("\"abc123432");
		f.addLine();
		f.addElement("abc");
		f.addElement("ab,c");
		f.addElement("ab\rc");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		CsvConverter c = new CsvConverter();
		c.convert(f, baos);
		// Lines are joined by CRLF with no trailing break. Elements containing a comma, a CR or a
		// quote are wrapped in quotes, and each literal quote is written as three, while plain
		// elements stay bare.
		assertEquals("abc123,abc123432,\"\"\"\"abc123432\"\r\nabc,\"ab,c\",\"ab\rc\"", new String(baos.toByteArray()));
	}
}
