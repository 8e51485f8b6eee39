/*
 * Drives the persistence probe by calling its callees' enter and exit hooks by hand, in nested
 * order, around real H2 and Hibernate calls, then reads the payloads back from the probe's
 * collector. The agent starts once for the class with the persistence and JDBC probes recording,
 * so all three tests add payloads to one shared collector. For that reason each test finds its own
 * payloads by a description that names its own entity class, not by position or total count. Every
 * enter is matched by its exit on the same thread, inner hooks exiting before outer ones, as the
 * host places them.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeAgent;
import com.zendeno.agent.callee.PM15Callee;
import com.zendeno.agent.callee.PM16Callee;
import com.zendeno.agent.callee.PM17Callee;
import com.zendeno.agent.callee.PM1Callee;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.jdbc.JdbcProbeTest;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.ProbePayload;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.annotations.Proxy;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.spi.ActionQueue;
import org.hibernate.event.spi.EventSource;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.junit.BeforeClass;
import org.junit.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.lang.reflect.Field;
import java.sql.Statement;
import java.util.Map;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * An entity manager find through the JPA probe's hooks, with the JDBC statement it runs reported
 * into the operation by the JDBC probe; Hibernate saves and the inserts they schedule, run at the
 * flushes (deferred operations of their entities, kept apart from the saves), an HQL query described
 * by its text, and a get through a Hibernate load plan named by its entity.
 */
public class JpaProbeTest {

    /**
     * Never instantiated: only its class goes to the find hook, and its name ends the description
     * the find payload is picked by.
     */
    static class Order {
    }

    /**
     * Its fully qualified name appears in the Insert, Query and Get descriptions that the
     * Hibernate tests look for.
     */
    @Entity
    @Table(name = "items")
    @Proxy(lazy = false)
    public static class Item {
        /**
         * Assigned by hand and never generated; the load-plan test leaves it at 0, which is why it
         * gets the item with id 0.
         */
        @Id
        int id;
    }

    @BeforeClass
    public static void startAgent() throws Exception {
        // ProbeAgent starts the agent only on its first call in the JVM; later calls from other
        // test classes only start recording their named probes.
        ProbeAgent.start("builtin.PersistenceProbe", "builtin.JdbcProbe");
    }

    @Test
    public void findRecordedWithItsStatement() throws Throwable {
        // The in-memory H2 database lives while this connection is open, so the orders table
        // exists only inside this block.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:jpa")) {
            Statement statement = connection.createStatement();
            statement.execute("create table orders (id int)");
            // Opens the find operation with a null receiver and Order.class as the entity; the
            // table was created before this, so only the later select nests in it.
            PM17Callee.__ejt_i_enter_op_4(Object.class, null, Order.class);
            String sql = "select * from orders where id = 42";
            // The hook gets the literal SQL; the assertions below expect it recorded with 42
            // replaced by a placeholder.
            PM1Callee.__ejt_i_enter_execute(statement.getClass(), statement, sql);
            statement.executeQuery(sql).close();
            // Exits unwind in reverse order: the statement first, then the find that encloses it.
            PM1Callee.__ejt_i_exit_execute(statement.getClass());
            PM17Callee.__ejt_i_exit_op_4(Object.class);
        }

        // The last payload whose description ends with the Order class name wins; payloads from
        // the other tests don't match.
        BasePayloadInfo find = null;
        for (BasePayloadInfo payload : ProbeHandler.getJavaCollector().getProbeContext("builtin.PersistenceProbe").getCollector().getPayloads()) {
            if (payload.getDescription().endsWith(Order.class.getName())) {
                find = payload;
            }
        }
        assertTrue(find != null);
        // One secondary payload, the select; the create table ran outside the find.
        assertEquals(1, find.getSecondaryPayloads().size());
        assertEquals("select * from orders where id = ?", find.getSecondaryPayloads().iterator().next().getDescription());

        // The same check on the result of JdbcProbeTest.saveAndRead, looked up by probe name like
        // the live collector; the method returns at the first payload with the find's description,
        // so fail runs only when none has it.
        for (BasePayloadInfo read : JdbcProbeTest.saveAndRead().getProbeContext("builtin.PersistenceProbe").getCollector().getPayloads()) {
            if (read.getDescription().equals(find.getDescription())) {
                assertEquals("select * from orders where id = ?", read.getSecondaryPayloads().iterator().next().getDescription());
                return;
            }
        }
        fail();
    }

    @Test
    public void flushedInsertAndQueryRecorded() throws Throwable {
        // hbm2ddl create builds the items table from the Item mapping in its own in-memory
        // database, named apart from the other tests' databases.
        SessionFactory factory = new Configuration().addAnnotatedClass(Item.class)
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:hibernate")
                .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                .setProperty("hibernate.hbm2ddl.auto", "create").buildSessionFactory();
        try (Session session = factory.openSession()) {
            // The insertions list is private in Hibernate's ActionQueue, so it is read
            // reflectively to hand the very insert action that save queued to the addAction and
            // execute hooks.
            ActionQueue queue = ((EventSource) session).getActionQueue();
            Field insertions = ActionQueue.class.getDeclaredField("insertions");
            insertions.setAccessible(true);
            // Three save-then-flush rounds give three inserts at save time and three at flush
            // time, the {3, 3} checked below.
            for (int id = 1; id <= 3; id++) {
                Item item = new Item();
                item.id = id;
                PM16Callee.__ejt_i_enter_op_6(session.getClass(), session, item);
                session.save(item);
                // The first queued insertion is this item's, since each earlier one ran at its own
                // round's flush.
                Object insert = ((Iterable) insertions.get(queue)).iterator().next();
                // Entered while the save's op_6 is still open, so the insert is seen as scheduled
                // by the save.
                PM15Callee.__ejt_i_enter_addAction(ActionQueue.class, queue, insert);
                PM16Callee.__ejt_i_exit_op_6(session.getClass());
                // Wraps the flush, where the queued insert runs; these are the inserts counted as
                // deferred.
                PM15Callee.__ejt_i_enter_execute(insert.getClass(), insert);
                session.flush();
                PM15Callee.__ejt_i_exit_execute(insert.getClass());
            }
            Query query = session.createQuery("from " + Item.class.getName());
            // The hook gets the Query object, whose HQL text makes up the "Query from ..."
            // description.
            PM15Callee.__ejt_i_enter_query_0(query.getClass(), query);
            // One row for each of the three saved items.
            assertEquals(3, query.list().size());
            PM15Callee.__ejt_i_exit_query_0(query.getClass());
        } finally {
            factory.close();
        }

        // Slot 0 holds the count of the save-time insert payload, slot 1 that of the deferred one
        // recorded at the flushes.
        int[] inserts = new int[2];
        boolean queried = false;
        for (BasePayloadInfo payload : ProbeHandler.getJavaCollector().getProbeContext("builtin.PersistenceProbe").getCollector().getPayloads()) {
            if (payload.getDescription().equals("Insert " + Item.class.getName())) {
                inserts[((ProbePayload) payload).isDeferred() ? 1 : 0] = payload.getCount();
            }
            queried |= payload.getDescription().equals("Query from " + Item.class.getName());
        }
        // the saves' inserts and the ones run at the flushes are kept apart
        assertArrayEquals(new int[] {3, 3}, inserts);
        assertTrue(queried);
    }

    @Test
    public void loadPlanRecordedWithItsEntity() throws Throwable {
        SessionFactory factory = new Configuration().addAnnotatedClass(Item.class)
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:load")
                .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                .setProperty("hibernate.hbm2ddl.auto", "create").buildSessionFactory();
        try (Session session = factory.openSession()) {
            // The new Item keeps id 0; flush writes its row and clear empties the session, so the
            // get below has to load from the database.
            session.save(new Item());
            session.flush();
            session.clear();
            // Picks the loader kept for LockMode.NONE from the persister's private loaders map;
            // its class is what the loadPlan hook receives.
            Field loaders = AbstractEntityPersister.class.getDeclaredField("loaders");
            loaders.setAccessible(true);
            Object loader = ((Map) loaders.get(factory.getClassMetadata(Item.class))).get(LockMode.NONE);
            PM15Callee.__ejt_i_enter_loadPlan(loader.getClass(), loader);
            // Id 0 matches the default id of the item saved above.
            assertTrue(session.get(Item.class, 0) != null);
            PM15Callee.__ejt_i_exit_loadPlan(loader.getClass());
        } finally {
            factory.close();
        }
        boolean loaded = false;
        for (BasePayloadInfo payload : ProbeHandler.getJavaCollector().getProbeContext("builtin.PersistenceProbe").getCollector().getPayloads()) {
            loaded |= payload.getDescription().equals("Get " + Item.class.getName());
        }
        assertTrue(loaded);
    }
}
