/*
 * A label and its value, both as display strings.
 */
package data;

public class StatRow {
	public String label;
	public String value;
}
