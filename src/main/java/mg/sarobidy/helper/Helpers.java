package mg.sarobidy.helper;

public class Helpers{
    
    /**
     * Upper-cases the first letter, as in the getter and setter names: name gives Name.
     */
    public static String capitalize(String text){
        return text.substring(0, 1).toUpperCase().concat(text.substring(1));
    }
    
    /**
     * The prefix, then the number left-padded with zeros to a key of the given length: DEP, 7 and
     * 12 give DEP0012. A number too long for that length stays whole.
     */
    public static String build(String prefix, int length, int number){
        String digits = String.valueOf(number);
        while(prefix.length() + digits.length() < length) digits = "0".concat(digits);
        return prefix.concat(digits);
    }
}
