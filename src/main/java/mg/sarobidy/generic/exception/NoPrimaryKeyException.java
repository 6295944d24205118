/*
 * Exception for an entity class that has no @Column field marked as primary key.
 */
package mg.sarobidy.generic.exception;

public class NoPrimaryKeyException extends Exception{
    public NoPrimaryKeyException(String className){
        super(className.concat(" has no @Column field marked as primary key"));
    }
}
