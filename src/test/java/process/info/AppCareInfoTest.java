/*
 * Checks that AppCareInfo derives the user id from the uid, treats the same package under another
 * user as unequal, and rejects an empty package name.
 */
package process.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppCareInfoTest {
    @Test
    public void samePackageInAnotherUserIsAnotherApp() {
        AppCareInfo owner = AppCareInfo.of("com.example.app", 10123);
        // 10 * 100000 + 10123 = 1010123 gives user 10, while 10123 gives user 0.
        AppCareInfo clone = AppCareInfo.of("com.example.app", 10 * 100000 + 10123);

        assertEquals(0, owner.getUserId());
        assertEquals(10, clone.getUserId());
        assertNotEquals(owner, clone);
        // Equal package and uid give equal objects with equal hash codes.
        assertEquals(owner, AppCareInfo.of("com.example.app", 10123));
        assertEquals(owner.hashCode(), AppCareInfo.of("com.example.app", 10123).hashCode());
        assertThrows(IllegalArgumentException.class, () -> AppCareInfo.of("", 10123));
    }
}
