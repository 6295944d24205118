/*
 * Exception for a class passed as an entity that carries no @Table annotation.
 */
package mg.sarobidy.generic.exception;

public class NotEntityException extends Exception{
    public NotEntityException(String className){
        super(className.concat(" is not an entity: it carries no @Table annotation"));
    }
}
