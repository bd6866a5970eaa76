/*
 * Groups three strings with no behavior of their own.
 */
package app.database;

public class TextTriple {

	public String first;
	public String second;
	public String third;
	
}
