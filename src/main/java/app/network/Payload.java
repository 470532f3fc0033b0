/*
 * Holds one text string in a public mutable field.
 */
package app.network;

public class Payload {
    public String text;
    public Payload(String text){
        this.text=text;
    }

}
