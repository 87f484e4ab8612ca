package main;

import java.io.FileWriter;
import java.io.IOException;

public class Printing {
	
	// FIELDS
	
	// all possible output styles
	public static enum Style {NOTHING, PURE, MEDIUM, FULL, HTML, LATEX, COMP};
	
	// current output style
	private static Style style = Style.PURE;
	
	// file writer for output
	private static FileWriter writer = null;
	
	// newline string that is used in print statements
	private static String newline = "\n";
	
	// long line string that is used for some print statements
	private static String line = "\n-------------------------------------------------------------------------------";
	
	// buffer to buffer output in some situations
	private static StringBuffer buffer;
	
	// buffer for output of the decision method
	private static StringBuffer decisionBuffer;
	
	// buffer for witnesses
	private static StringBuffer witnessBuffer;
	
	
	// METHODS
	
	// getter for current style
	public static Style getStyle() {
		return style;
	}
	
	// checks if printing is possibly needed
	public static boolean printingPossible() {
		// PURE counts as not printing, just like NOTHING.
		return style != Style.NOTHING && style != Style.PURE;
	}
	
	// getter for line
	public static String getLine() {
		return line;
	}
	
	// setter for style
	public static void setStyle(Style s) {
		style = s;
	}
	
	// creates a buffer that will be filled with all kinds of output
	// all output will be written to this buffer and will not be displayed
	// on the screen (has nothing to do with decisionBuffer)
	public static synchronized void setupBuffer() {
		// Switching to COMP makes writeOut append to this buffer instead of the console.
		style = Style.COMP;
		buffer = new StringBuffer();
	}
	
	// creates a buffer that will be filled with output for the decision method
	public static synchronized void setupDecisionBuffer() {
		decisionBuffer = new StringBuffer();
	}
	
	// creates a buffer that will be filled with witness information
	public static synchronized void setupWitnessBuffer() {
		witnessBuffer = new StringBuffer();
	}
	
	// appends witness information to the witness buffer
	public static synchronized void writeWitnesses(String witness) {
		// setupWitnessBuffer must run first, or this call throws a NullPointerException.
		witnessBuffer.append(witness + "\n");
	}
	
	// get buffered output as string
	public static synchronized String getBufferString() {
		if (buffer != null) {
			String s = buffer.toString();
			// Reading empties the buffer, so the next call returns only output written after this
			// one.
			buffer = new StringBuffer();
			return s;
		}
		else {
			throw new RuntimeException("No buffered output available when buffer is not set!");
		}
	}
	
	// get buffered output for decision method
	public static synchronized String getDecisionBufferString() {
		if (decisionBuffer != null) {
			String s = decisionBuffer.toString();
			decisionBuffer = new StringBuffer();
			return s;
		}
		else {
			throw new RuntimeException("No buffered output available when buffer is not set!");
		}
	}
	
	public static synchronized void writeWitnessBufferString() {
		// Does nothing if the witness buffer was never set up.
		if (witnessBuffer != null) {
			String s = witnessBuffer.toString();
			witnessBuffer = new StringBuffer();
			writeOut(s);
		}
	}
	
	public static boolean isLATEX() {
		return style == Style.LATEX;
	}
	
	// writes a line to the output file, a buffer or the console
	public static synchronized void writeOut(String s) {
		try {
			// An open file takes priority over every buffer. After that come the COMP/NOTHING
			// buffer, the decision buffer and then the console.
			if (writer != null) {
				if (Main.getOS() == OS.WINDOWS) {
					// Embedded line breaks become \r\n on Windows, and setFileWriterHTML sets
					// newline to match, so "a\nb" is written as "a\r\nb\r\n".
					s = s.replaceAll("\n", "\r\n");
				}
				writer.write(s + newline);
				writer.flush();
			}
			else if((style == Style.COMP) || (style == Style.NOTHING)) {
				// In these styles the buffer from setupBuffer must already exist.
				buffer.append(s + "\n");
			}
			else if (decisionBuffer != null) {
				decisionBuffer.append(s + "\n");
			}
			else {
				System.out.println(s);
			}
		}
		catch (IOException e) {
			System.err.println("Failed to write to file!");
		}
	}
	
	// writes a line to the output file, the buffer (if set) or the console
	public static synchronized void writeOutSynth(String s) {
		try {
			if (writer != null) {
				if (Main.getOS() == OS.WINDOWS) {
					s = s.replaceAll("\n", "\r\n");
				}
				writer.write(s + newline);
				writer.flush();
			}
			else if(buffer != null) {
				buffer.append(s + "\n");
			}
			else {
				System.out.println(s);
			}
		}
		catch (IOException e) {
			System.err.println("Failed to write to file!");
		}
	}
	
	// sets up filewriter (and style) for html output
	public static void setFileWriterHTML(String fn) {
		try {
			style = Style.HTML;
			if (Main.getOS() == OS.WINDOWS) { 
				newline = "\r\n";
			}
			// In HTML the separator line becomes a horizontal rule.
			line = "\n<hr>";
			writer = new FileWriter(fn);
			String htmlStr =
					"<!doctype html>\n"
					+ "<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\">\n"
					+ "<pre style=\"font-family:sans\">";
			// The writer was opened just before this call, so the header goes to the file.
			writeOut(htmlStr);
		}
		catch (IOException e) {
			System.err.println("Failed to open file " + fn + " for writing!");
		}
	}

	// flushes and closes output file
	public static void closeFile() {
		try {
			if (writer != null) {
				writer.flush();
				writer.close();
			}
		} catch (IOException e) {
			System.err.println("Failed to close file!");
		}
	}
	
}
