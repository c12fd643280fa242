package gr.teltetec.noted.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    @Test
    public void suspenderActionsArePersistedAndFoundByName() {
        ActionSuspenderDao dao = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).actionSuspenderDao();
        SuspenderAction action = new SuspenderAction("action_database_test", 800, 10, 15);
        action.setId((int) dao.insert(action));
        action.setSuspiciousActionCount(3);
        dao.update(action);

        SuspenderAction stored = dao.findByName("action_database_test");
        assertEquals(action.getId(), stored.getId());
        assertEquals(3, stored.getSuspiciousActionCount());

        dao.delete(stored);
        assertNull(dao.findByName("action_database_test"));
    }
}
