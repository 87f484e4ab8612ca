/*
 * Names three operating systems; Windows selects CRLF line endings in written output.
 */
package main;

public enum OS {
	WINDOWS, LINUX, MAC;
}
