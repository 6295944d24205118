/*
 * Runs each public job of Dao against a live PostgreSQL schema that is rebuilt before every test
 * and dropped after it. setUp saves one department and two employees through Dao itself, so every
 * test starts from known keys: department DEP0001 and employees 1 and 2. The nested entity classes
 * exercise the annotation options: a sequence-built prefixed key, a key inherited from an
 * unannotated superclass, a non-updatable column, a renamed foreign column, and a table without a
 * key.
 */
package mg.sarobidy.generic.test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import mg.sarobidy.generic.annotation.Column;
import mg.sarobidy.generic.annotation.Table;
import mg.sarobidy.generic.classes.Dao;
import mg.sarobidy.generic.exception.NoPrimaryKeyException;
import mg.sarobidy.generic.exception.NotEntityException;

/**
 * Runs each job of Dao on a real PostgreSQL server, set with -Ddb.url, -Ddb.user and -Ddb.password.
 */
class DaoTest{
    
    /**
     * dao_emp is dropped before dao_dept because it references it, and the view before the
     * sequence because the view reads it; the same script clears leftovers before CREATE and
     * cleans up in tearDown.
     */
    static final String DROP = "drop table if exists dao_emp; drop view if exists dao_dept_seq;"
                    .concat(" drop sequence if exists dao_dept_id; drop table if exists dao_dept;");
    /**
     * Each read of the view calls nextval, so each department save takes the next number: the
     * first gives 1, which becomes DEP0001 with prefix DEP and length 7.
     */
    static final String CREATE = "create sequence dao_dept_id; create view dao_dept_seq as select nextval('dao_dept_id');"
                    .concat(" create table dao_dept(id varchar(7) primary key, name varchar(30));")
                    .concat(" create table dao_emp(id serial primary key, name varchar(30), active boolean, hired date,")
                    .concat(" dept_id varchar(7) references dao_dept(id));");
    
    /**
     * Opened per test in setUp and closed in tearDown.
     */
    Connection connection;
    
    @BeforeEach
    void setUp() throws Exception{
        // The defaults apply when the system properties are not set.
        connection = DriverManager.getConnection(System.getProperty("db.url", "jdbc:postgresql://localhost:5432/test"),
                        System.getProperty("db.user", "postgres"), System.getProperty("db.password", ""));
        execute(DROP.concat(CREATE));
        Department sales = new Department();
        sales.setName("Sales");
        // Sales is saved first because the employees' dept_id must reference an existing row; the
        // test expects it to get DEP0001.
        Dao.save(connection, sales);
        Dao.save(connection, employee(null, "Rija", true, Date.valueOf("2020-01-31"), sales));
        Dao.save(connection, employee(null, "Hery", false, Date.valueOf("2021-06-01"), sales));
    }
    
    @AfterEach
    void tearDown() throws Exception{
        execute(DROP);
        connection.close();
    }
    
    /**
     * PostgreSQL accepts the semicolon-separated scripts above in one execute call.
     */
    void execute(String sql) throws Exception{
        try(Statement statement = connection.createStatement()){
            statement.execute(sql);
        }
    }
    
    @Test
    void saveTakesTheKeyFromTheDatabaseDefault() throws Exception{
        Dao.save(connection, employee(null, "Soa", true, Date.valueOf("2022-03-15"), null));
        Employee[] all = Dao.findAll(connection, new Employee());
        assertEquals(3, all.length);
        // Relies on rows coming back in insertion order, so all[0] is Rija and all[2] the new row.
        assertEquals("DEP0001", all[0].getDepartment().getId());
        Employee soa = all[2];
        // The serial column gives 3 because setUp already inserted two rows.
        assertEquals(Arrays.asList(3, "Soa", true, Date.valueOf("2022-03-15"), null),
                        Arrays.asList(soa.getId(), soa.getName(), soa.isActive(), soa.getHired(), soa.getDepartment()));
    }
    
    @Test
    void saveBuildsThePrefixedKeyFromTheSequence() throws Exception{
        Department research = new Department();
        // The test expects this value to be replaced by the sequence-built key, since Department
        // declares a sequence.
        research.setId("SET BY CALLER");
        research.setName("Research");
        Dao.save(connection, research);
        assertEquals("DEP0002", research.getId());
        Department[] all = Dao.findAll(connection, new Department());
        assertArrayEquals(new String[]{"DEP0001", "DEP0002"}, Arrays.stream(all).map(Department::getId).toArray());
        assertEquals("Research", all[1].getName());
    }
    
    @Test
    void findMatchesEveryNonNullFieldAndForeignByKey() throws Exception{
        Department sales = new Department();
        sales.setId("DEP0001");
        // Hery matches, not Rija: active false is a non-null Boolean and so takes part, and the
        // department is matched by its id only.
        Employee[] found = Dao.find(connection, employee(null, null, false, null, sales));
        assertEquals(1, found.length);
        assertEquals("Hery", found[0].getName());
    }
    
    @Test
    void findByIdGivesTheRowOrNull() throws Exception{
        assertEquals("Hery", Dao.<Employee>findById(connection, employee(2, null, null, null, null)).getName());
        // Key 99 matches no row, and the test expects null rather than an exception.
        assertNull(Dao.findById(connection, employee(99, null, null, null, null)));
    }
    
    @Test
    void fetchMapsOnlyTheSelectedColumns() throws Exception{
        // With order by id desc Hery comes first; active and department stay null because their
        // columns are not selected.
        Employee[] rows = Dao.fetch(connection, new Employee(), "select id, name from dao_emp order by id desc");
        assertEquals(2, rows.length);
        assertEquals(Arrays.asList(2, "Hery", null, null), Arrays.asList(rows[0].getId(), rows[0].getName(), rows[0].isActive(), rows[0].getDepartment()));
    }
    
    @Test
    void updateChangesUpdatableNonNullFieldsByTheInheritedKey() throws Exception{
        // The test expects the name to change, hired to keep its old value because it is not
        // updatable, and the null fields to be left untouched.
        Dao.update(connection, employee(1, "Rija R.", null, Date.valueOf("1999-01-01"), null));
        Employee rija = Dao.findById(connection, employee(1, null, null, null, null));
        assertEquals(Arrays.asList("Rija R.", true, Date.valueOf("2020-01-31"), "DEP0001"),
                        Arrays.asList(rija.getName(), rija.isActive(), rija.getHired(), rija.getDepartment().getId()));
        // Hery unchanged shows the update is limited to the row with key 1.
        assertEquals("Hery", Dao.<Employee>findById(connection, employee(2, null, null, null, null)).getName());
    }
    
    @Test
    void deleteRemovesTheRowsMatchingTheTemplate() throws Exception{
        Dao.delete(connection, employee(null, "Hery", null, null, null));
        Employee[] all = Dao.findAll(connection, new Employee());
        assertEquals(1, all.length);
        assertEquals("Rija", all[0].getName());
    }
    
    @Test
    void executeAnyUpdateRunsTheCallersStatement() throws Exception{
        Dao.executeAnyUpdate(connection, "update dao_emp set name = upper(name)");
        assertEquals("RIJA", Dao.<Employee>findById(connection, employee(1, null, null, null, null)).getName());
    }
    
    /**
     * Expects the whole Department, name included, not just a holder for its key.
     */
    @Test
    void foreignFieldIsReadBackAsTheReferencedEntity() throws Exception{
        Department department = Dao.<Employee>findById(connection, employee(1, null, null, null, null)).getDepartment();
        assertEquals(Arrays.asList("DEP0001", "Sales"), Arrays.asList(department.getId(), department.getName()));
    }
    
    @Test
    void jobsRefuseNonEntitiesAndEntitiesWithoutKey(){
        // A String carries no @Table.
        assertThrows(NotEntityException.class, () -> Dao.findAll(connection, "not an entity"));
        // NoKey has @Table but no primary-key field.
        assertThrows(NoPrimaryKeyException.class, () -> Dao.findById(connection, new NoKey()));
    }
    
    /**
     * Null arguments leave fields unset, so only the given fields take part in templates.
     */
    static Employee employee(Integer id, String name, Boolean active, Date hired, Department department){
        Employee employee = new Employee();
        employee.setId(id);
        employee.setName(name);
        employee.setActive(active);
        employee.setHired(hired);
        employee.setDepartment(department);
        return employee;
    }
    
    /**
     * length 7 matches the varchar(7) key column.
     */
    @Table(name = "dao_dept", sequence = "dao_dept_seq", prefix = "DEP", length = 7)
    public static class Department{
        @Column(isPrimaryKey = true)
        private String id;
        @Column
        private String name;
        public String getId(){ return id; }
        public void setId(String id){ this.id = id; }
        public String getName(){ return name; }
        public void setName(String name){ this.name = name; }
    }
    
    public static class Base{
        @Column(isPrimaryKey = true)
        private Integer id;
        public Integer getId(){ return id; }
        public void setId(Integer id){ this.id = id; }
    }
    
    @Table(name = "dao_emp")
    public static class Employee extends Base{
        @Column
        private String name;
        @Column
        private Boolean active;
        /**
         * The update test checks that this column is never changed.
         */
        @Column(isUpdatable = false)
        private Date hired;
        /**
         * Stored in dept_id as the department's key.
         */
        @Column(name = "dept_id", foreign = true)
        private Department department;
        public String getName(){ return name; }
        public void setName(String name){ this.name = name; }
        public Boolean isActive(){ return active; }
        public void setActive(Boolean active){ this.active = active; }
        public Date getHired(){ return hired; }
        public void setHired(Date hired){ this.hired = hired; }
        public Department getDepartment(){ return department; }
        public void setDepartment(Department department){ this.department = department; }
    }
    
    /**
     * Shares dao_emp but declares no key.
     */
    @Table(name = "dao_emp")
    public static class NoKey{
    }
}
