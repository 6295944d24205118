/*
 * Maps objects whose class or a superclass carries @Table to SQL rows through reflection. Each
 * public operation checks for @Table, builds a statement from the table name and the @Column
 * fields, and reads or writes field values through getters and setters named after the fields. A
 * column's name is Column.name(), or the field name when that is empty. The builders that collect
 * parameters add values to a list in the same order as their '?' markers, and bind then sets them
 * by position. Rows that are read back become new instances of the argument's class, and each
 * foreign-key column triggers a nested findById.
 */
package mg.sarobidy.generic.classes;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import mg.sarobidy.generic.annotation.Column;
import mg.sarobidy.generic.annotation.Table;
import mg.sarobidy.generic.exception.NoPrimaryKeyException;
import mg.sarobidy.generic.exception.NotEntityException;
import mg.sarobidy.helper.Helpers;

/**
 * classe generic d'orm
 */

public class Dao<T>{
    
    /**
     * Only the argument's class and table name are used, and its field values are ignored. The
     * result array has the argument's runtime class as its element type.
     */
    public static <T> T[] findAll(Connection connection, Object object) throws Exception{
        if(!isEntity(object)) throw new NotEntityException(object.getClass().getName());
        Table table = object.getClass().getAnnotation(Table.class);
        String query = "select * from ".concat(table.name());
        return fetch(connection, object, query);
    }
    
    public static <T> T[] find(Connection connection, Object object) throws Exception{
        if(!isEntity(object)) throw new NotEntityException(object.getClass().getName());
        Table table = object.getClass().getAnnotation(Table.class);
        List<Object> params = new ArrayList<>();
        String query = "select * from ".concat(table.name()).concat(" where ").concat(predicat(object, params));
        return fetch(connection, object, query, params);
    }
    
    /**
     * Filters on the primary key column alone and returns the first mapped row, or null when no
     * row matches.
     */
    public static <T> T findById(Connection connection, Object object) throws Exception{
        if(!isEntity(object)) throw new NotEntityException(object.getClass().getName());
        Table table = object.getClass().getAnnotation(Table.class);
        List<Object> params = new ArrayList<>();
        String sql = "select * from ".concat(table.name()).concat(" where ").concat(fetchPrimaryKey(object, params));
        T[] results = fetch(connection, object, sql, params);
        if(results.length > 0) return results[0];
        return null;
    }
      
    /**
     * Runs the query text as given, with nothing bound. Column names are read from the result
     * metadata before the rows are mapped.
     */
    public static <T> T[] fetch(Connection connection, Object object, String query) throws Exception{
        try(PreparedStatement statement = connection.prepareStatement(query); ResultSet resultSet = statement.executeQuery()){
            String[] columns = getColumns(resultSet);
            return castToObject(connection, resultSet, object, columns);
        }
    }
    
    /**
     * Parameters must be bound before executeQuery runs. The statement and the result set are both
     * closed when mapping ends or throws.
     */
    private static <T> T[] fetch(Connection connection, Object object, String query, List<Object> params) throws Exception{
        try(PreparedStatement statement = connection.prepareStatement(query)){
            bind(statement, params);
            try(ResultSet resultSet = statement.executeQuery()){
                String[] columns = getColumns(resultSet);
                return castToObject(connection, resultSet, object, columns);
            }
        }
    }
    
    /**
     * JDBC parameter indexes start at 1, so element i goes to index i+1. The list order must
     * therefore match the order in which the '?' markers appear in the SQL.
     */
    private static void bind(PreparedStatement statement, List<Object> params) throws Exception{
        for(int i = 0; i < params.size(); i++) statement.setObject(i + 1, params.get(i));
    }
    
    /**
     * The column list and the values come from insertSql. With a sequence, the generated key is
     * also written back into the object, so the caller can read it after save.
     */
    public static void save(Connection connection, Object object) throws Exception{
        if(!isEntity(object)) throw new NotEntityException(object.getClass().getName());
        Table table = object.getClass().getAnnotation(Table.class);
        List<Object> params = new ArrayList<>();
        String sql = "insert into ".concat(table.name()).concat(" ").concat(insertSql(connection, object, params));
        executeAnyUpdate(connection, sql, params);
    }
    
    /**
     * updateSql adds the SET values to params first, and fetchPrimaryKey then adds the key value
     * last. This matches the trailing "where key=?". Swapping the two calls would bind the key to
     * the first SET column.
     */
    public static void update(Connection connection, Object object) throws Exception{
        if(!isEntity(object)) throw new NotEntityException(object.getClass().getName());
        Table table = object.getClass().getAnnotation(Table.class);
        List<Object> params = new ArrayList<>();
        String sql = "update ".concat(table.name()).concat(" set ").concat(updateSql(connection, object, params)).concat(" where ")
                        .concat(fetchPrimaryKey(object, params));
        executeAnyUpdate(connection, sql, params);
    }
    
    /**
     * The where clause comes from predicat, so every non-null column value must match, not just
     * the key. A row that differs in any set field is left untouched.
     */
    public static void delete(Connection connection, Object object) throws Exception{
        if(!isEntity(object)) throw new NotEntityException(object.getClass().getName());
        Table table = object.getClass().getAnnotation(Table.class);
        List<Object> params = new ArrayList<>();
        String sql = "delete from ".concat(table.name()).concat(" where ").concat(predicat(object, params));
        executeAnyUpdate(connection, sql, params);
    }
    
    /**
     * The affected-row count is discarded, so deleting or updating zero rows raises no error.
     */
    private static void executeAnyUpdate(Connection connection, String query, List<Object> params) throws Exception {
        try(PreparedStatement statement = connection.prepareStatement(query)){
            bind(statement, params);
            statement.executeUpdate();
        }
    }
    
    /**
     * Reduces a referenced entity to its key value through a "get" getter, even when the key is a
     * Boolean.
     */
    private static Object primaryKeyValue(Object entity) throws Exception{
        Field f = getPrimaryField(entity);
        Method m = entity.getClass().getMethod("get".concat(Helpers.capitalize(f.getName())));
        return m.invoke(entity);
    }
    
    /**
     * Adds the key's value to params and returns "column=?". For example, an id field with an
     * empty Column.name() gives "id=?".
     */
    private static String fetchPrimaryKey(Object object, List<Object> params) throws Exception {
        Field primary = getPrimaryField(object);
        Column column = primary.getAnnotation(Column.class);
        String name =  (column.name().isEmpty() ) ? primary.getName() : column.name();
        Method method = object.getClass().getMethod("get".concat(Helpers.capitalize(primary.getName())));
        params.add(method.invoke(object));
        return name.concat("=?");
    }
    
    /**
     * Each selected column adds " name=? and ", and the text is then cut just before the last
     * "and". For example, name "Ana" and age 3 give " name=? and  age=? ". If every value is null,
     * where stays empty, lastIndexOf returns -1, and substring throws
     * StringIndexOutOfBoundsException.
     */
    private static String predicat(Object object, List<Object> params) throws Exception{
        Field[] fields = getFields(object);
        String where = "";
        String name,s;
        for (Field field : fields) {
            Column column = field.getAnnotation(Column.class);
            name = (column.name().isEmpty()) ? field.getName() : column.name();
            // The "is" prefix is used only for the Boolean wrapper type. A primitive boolean field
            // still needs a getX method.
            s = (field.getType()==Boolean.class) ? "is" : "get";
            Method method = object.getClass().getMethod(s.concat(Helpers.capitalize(field.getName())));
            Object value = method.invoke(object);
            // A foreign field holds an entity, but the column compares against that entity's
            // primary key value.
            if(column.foreign() && value!=null) value = primaryKeyValue(value);
            if(value!=null){
                where = where.concat(" ").concat(name).concat("=? and ");
                params.add(value);
            }
        }
        where = where.substring(0, where.lastIndexOf("and"));
        return where;
    }
    
    /**
     * Builds "(cols) VALUES (?,...)" and adds each bound value to params in column order.
     */
    private static String insertSql(Connection connection, Object o, List<Object> params) throws Exception{
        String columns = "(";
        String values = "(";
        Table table = o.getClass().getAnnotation(Table.class);
        Field[] fields = getFields(o);
        String s,name;
        for (Field field : fields) {
            Column column = field.getAnnotation(Column.class);
            name = (column.name().isEmpty()) ? field.getName() : column.name();
            // With no table sequence, the key column gets the SQL keyword default, so the database
            // produces the value and nothing is bound for it.
            if(column.isPrimaryKey() && table.sequence().isEmpty()){
                columns = columns.concat(name).concat(",");
                values = values.concat("default,");
                continue;
            }
            s = (field.getType()==Boolean.class) ? "is" : "get";
            Method m = o.getClass().getMethod(s.concat(Helpers.capitalize(field.getName())));
            Object value = m.invoke(o);
            // With a sequence, the getter's value is replaced by a freshly built key, which
            // buildPrimaryKey also stores in the object.
            if(column.isPrimaryKey()) value = buildPrimaryKey(connection, o);
            if(column.foreign() && value!=null) value = primaryKeyValue(value);
            if(value!=null){
                columns = columns.concat(name).concat(",");
                values = values.concat("?,");
                params.add(value);
            }
        }
        // Drops the trailing comma from each list. For example, id with no sequence plus name
        // "Ana" gives "(id,name) VALUES (default,?)".
        columns = columns.substring(0, columns.lastIndexOf(",")).concat(")");
        values = values.substring(0, values.lastIndexOf(",")).concat(")");
        return columns.concat(" VALUES ").concat(values);
    }
    
    /**
     * Scans only the fields declared on the concrete class, not inherited ones, and keeps
     * updatable columns with non-null values. This gives "a=?,b=?". If no column qualifies, up
     * stays empty and substring throws.
     */
    private static String updateSql(Connection connection, Object o, List<Object> params) throws Exception{
        String up = "";
        Field[] fields = o.getClass().getDeclaredFields();
        String s,name;
        for (Field field : fields) {
            if(field.isAnnotationPresent(Column.class)){
                Column column = field.getAnnotation(Column.class);
                if(column.isUpdatable()){
                    name = (column.name().isEmpty()) ? field.getName() : column.name();
                    s = (field.getType()==Boolean.class) ? "is" : "get";
                    Method m = o.getClass().getMethod(s.concat(Helpers.capitalize(field.getName())));
                    Object value = m.invoke(o);
                    if(column.foreign() && value!=null) value = primaryKeyValue(value);
                    if(value!=null){
                        up = up.concat(name).concat("=?,");
                        params.add(value);
                    }
                }
            }
        }
        up = up.substring(0, up.lastIndexOf(","));
        return up;
    }

    /**
     * Runs the SQL text as given, with no parameters. The catch rethrows the same exception
     * unchanged.
     */
    public static void executeAnyUpdate(Connection connection, String query) throws Exception {
        try(PreparedStatement statement = connection.prepareStatement(query)){
            statement.executeUpdate();
        }catch(Exception e){
            throw e;
        }
    }
    
    /**
     * Reads the next number from the sequence via getSequence and formats it with Helpers.build
     * using the table's prefix and length. The result is stored in the object before it is
     * returned.
     */
    static String buildPrimaryKey(Connection connection, Object object) throws Exception{
        Table table = object.getClass().getAnnotation(Table.class);
        String prefix = table.prefix();
        String sequence = table.sequence();
        int s = getSequence(connection, sequence);
        String primaryKey = Helpers.build(prefix, table.length(), s);
        setPrimaryKey(object, primaryKey);
        return primaryKey;
    }
    
    /**
     * Renders a value as SQL literal text. Entities pass through unchanged, and null stays null. A
     * java.sql.Date prints as yyyy-mm-dd inside TO_DATE. Anything else is quoted, so O'Brien
     * becomes 'O''Brien'.
     */
    static Object cast(Object value) throws Exception{
        if(value!=null && isEntity(value)) return value;
        if(value!=null && value.getClass()==Date.class) return String.format("TO_DATE('%s', 'YYYY-MM-DD')", String.valueOf(value));
        // single quotes are doubled so the value stays a SQL literal
        return (value != null) ? String.format("'%s'", String.valueOf(value).replace("'", "''")) : null;
    }
    
    /**
     * Each row gets a new instance from the argument class's no-arg constructor. An empty result
     * gives a zero-length array, not null.
     */
    static <T> T[] castToObject(Connection connection, ResultSet result, Object object, String[] columns) throws Exception{
        List<T> results = new ArrayList<>();
        while(result.next()){
            Object o = object.getClass().getDeclaredConstructor().newInstance();
            fill(connection, o, columns, result);
            results.add((T)o);
        }
        return results.toArray((T[])Array.newInstance(object.getClass(), results.size()));
    }
    
    static Field[] getFields(Object object) throws Exception{
        List<Field> fields = new ArrayList<>();
        Class<?> cs = object.getClass();
        while(cs!=Object.class){
            Field[] fs = cs.getDeclaredFields();
            for (Field f : fs) {
                if(f.isAnnotationPresent(Column.class)) fields.add(f);
            }
            cs = cs.getSuperclass();
        }
        return fields.toArray(Field[]::new);
    }
    
    static void fill(Connection connection, Object o, String[] columns, ResultSet set) throws Exception{
        Field[] fields = getFields(o);
        for (String column : columns)  fillFields(connection, o, fields, column,set);
    }
    
    /**
     * Column names match case-insensitively. For a plain field, the driver converts the value to
     * the field's type and the setter receives it. The loop ends at the first plain match, but it
     * continues after a foreign match.
     */
    static void fillFields(Connection connection, Object o, Field[] fields, String column, ResultSet resultset) throws Exception{
        for (Field f : fields) {
            Column c = f.getAnnotation(Column.class);
            String name = (c.name().isEmpty()) ? f.getName() : c.name();
            if(name.equalsIgnoreCase(column)){
                if(!c.foreign()){
                    Object value = resultset.getObject(column, f.getType());
                    Method method = o.getClass().getMethod("set".concat(Helpers.capitalize(f.getName())), f.getType());
                    method.invoke(o, value);
                    return;
                }else{
                    // foreign key: load the referenced entity by its primary key
                    Object on = f.getType().getDeclaredConstructor().newInstance();
                    // An empty referenced entity gets its key from this column and is then
                    // reloaded in full by findById. This costs one extra query per foreign column
                    // per row, repeated for nested references. If no row is found, null is set.
                    Field primaryKey = getPrimaryField(on);
                    Object value = resultset.getObject(column, primaryKey.getType());
                    Method method = on.getClass().getMethod("set".concat(Helpers.capitalize(primaryKey.getName())), primaryKey.getType());
                    method.invoke(on, value);
                    on = findById(connection, on);
                    Method m = o.getClass().getMethod("set".concat(Helpers.capitalize(f.getName())), f.getType());
                    m.invoke(o, on);
                }
            }
        }
    }
    
    /**
     * Inlines the key as a quoted literal instead of binding it. For example, key O'1 gives
     * "id='O''1'".
     */
    static String fetchPrimaryKey(Object object) throws Exception {
        Field primary = getPrimaryField(object);
        Column column = primary.getAnnotation(Column.class);
        String name =  (column.name().isEmpty() ) ? primary.getName() : column.name();
        Method method = object.getClass().getMethod("get".concat(Helpers.capitalize(primary.getName())));
        Object value = method.invoke(object);
        return name.concat("=") .concat("'").concat(String.valueOf(value).replace("'", "''")).concat("'");
    }
    
    /**
     * Metadata indexes are 1-based, so column i goes to slot i-1. The names come from
     * getColumnName, not the column label.
     */
    static String[] getColumns(ResultSet resultSet) throws Exception{
        ResultSetMetaData metadata = resultSet.getMetaData();
        int columnCount = metadata.getColumnCount();
        String[] columns = new String[columnCount];
        for(int i = 1; i<=columnCount; i++) columns[i-1] = metadata.getColumnName(i);
        return columns;
    }
    
    /**
     * Selects everything from the named source and returns column 1 of the first row as an int.
     * The result of next() is not checked, so the source must yield at least one row.
     */
    static int getSequence(Connection connection, String sequence) throws Exception{
        String sql = "select * from ".concat(sequence);
        try (PreparedStatement statement = connection.prepareStatement(sql); ResultSet resultset = statement.executeQuery();) {
            resultset.next();
            return resultset.getInt(1);
        }
    }
    
    /**
     * Same column rules as the parameter version, but values are inlined as text through cast. The
     * key becomes the literal default or the quoted generated key, giving for example "(id,name)
     * VALUES (default,'Ana')".
     */
    static String insertSql(Connection connection, Object o) throws Exception{
        String columns = "(";
        String values = "(";
        Table table = o.getClass().getAnnotation(Table.class);
        Field[] fields = getFields(o);
        String s,name;  
        for (Field field : fields) {
            Column column = field.getAnnotation(Column.class);
            name = (column.name().isEmpty()) ? field.getName() : column.name();
            s = (field.getType()==Boolean.class) ? "is" : "get";
            Method m = o.getClass().getMethod(s.concat(Helpers.capitalize(field.getName())));
            Object value = m.invoke(o);
            value = cast(value);
            // These two checks run after cast, so they override whatever the key's getter
            // returned.
            if(column.isPrimaryKey() && table.sequence().isEmpty()) value = "default";
            if(column.isPrimaryKey() && !table.sequence().isEmpty()) value = String.format("'%s'", buildPrimaryKey(connection, o));
            // cast returns entities unchanged, which lets getPrimaryField read the referenced
            // object here. Its key is then cast into a quoted literal.
            if(column.foreign()){
                Field f = getPrimaryField(value);
                m = value.getClass().getMethod("get".concat(Helpers.capitalize(f.getName())));
                value = m.invoke(value);
                value = cast(value);
            }
            if(value!=null){
                columns = columns.concat(name).concat(",");
                values = values.concat(String.valueOf(value)).concat(",");
            }
        }
        columns = columns.substring(0, columns.lastIndexOf(",")).concat(")");
        values = values.substring(0, values.lastIndexOf(",")).concat(")");
        return columns.concat(" VALUES ").concat(values);
    }
    
    /**
     * Like the parameter version, but each value is quoted inline with its quotes doubled, giving
     * " name='Ana' ". Dates are quoted as plain text here rather than wrapped in TO_DATE.
     */
    static String predicat(Object object) throws  Exception{
        Field[] fields = getFields(object);
        String where = "";
        String name,s;
        for (Field field : fields) {
            Column column = field.getAnnotation(Column.class);
            name = (column.name().isEmpty()) ? field.getName() : column.name();
            s = (field.getType()==Boolean.class) ? "is" : "get";
            Method method = object.getClass().getMethod(s.concat(Helpers.capitalize(field.getName())));
            Object value = method.invoke(object);
            if(column.foreign() && value!=null){
                Field f = getPrimaryField(value);
                Method m = value.getClass().getMethod("get".concat(Helpers.capitalize(f.getName())));
                value = m.invoke(value);
            }
            if(value!=null){
                String v = String.format("'%s'", String.valueOf(value).replace("'", "''"));
                where = where.concat(" ").concat(name).concat("=").concat(v).concat(" and ");
            }
        }
        where = where.substring(0, where.lastIndexOf("and"));
        return where;
    }
    
    /**
     * The setter is looked up with the key field's type but invoked with a String. The key field's
     * setter must therefore accept a String, or invoke throws IllegalArgumentException.
     */
    static void setPrimaryKey(Object object, String primaryKey) throws Exception{
        Field primary = getPrimaryField(object);
        Method method = object.getClass().getMethod("set" + Helpers.capitalize(primary.getName()), primary.getType());
        method.invoke(object, primaryKey);
    }
    
    /**
     * Same selection as the parameter version, with the values inlined through cast. For example,
     * this gives "name='Ana',age='3'".
     */
    static String updateSql(Connection connection, Object o) throws Exception{
        String up = "";
        Field[] fields = o.getClass().getDeclaredFields();
        String s,name;
        for (Field field : fields) {
            if(field.isAnnotationPresent(Column.class)){
                Column column = field.getAnnotation(Column.class);
                if(column.isUpdatable()){
                    name = (column.name().isEmpty()) ? field.getName() : column.name();
                    s = (field.getType()==Boolean.class) ? "is" : "get";
                    Method m = o.getClass().getMethod(s.concat(Helpers.capitalize(field.getName())));
                    Object value = m.invoke(o);
                    value = cast(value);
                    if(column.foreign()){
                        Field f = getPrimaryField(value);
                        m = value.getClass().getMethod("get".concat(Helpers.capitalize(f.getName())));
                        value = m.invoke(value);
                        value = cast(value);
                    }
                    if(value!=null) up = up.concat(name).concat("=").concat(String.valueOf(value)).concat(",");
                }
            }
        }
        up = up.substring(0, up.lastIndexOf(","));
        return up;
    }
    
    /**
     * Returns the first primary-key field in getFields order, so a key declared on a subclass wins
     * over one on a superclass.
     */
    static Field getPrimaryField(Object object) throws Exception {
        Field[] fields = getFields(object);
        for (Field f : fields) {
            Column column = f.getAnnotation(Column.class);
            if(column.isPrimaryKey()) return f;
        }
        throw new NoPrimaryKeyException(object.getClass().getName());
    }
       
    private static boolean isEntity(Object object) throws Exception {
        Class<?> cs = object.getClass();
        while(cs!=Object.class){
            if(cs.isAnnotationPresent(Table.class)) return true;
            cs= cs.getSuperclass();
        }
        return false;
    }
}
