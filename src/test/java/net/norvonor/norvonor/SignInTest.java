package net.norvonor.norvonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class SignInTest extends AppTest {
    @Test
    public void signInRegistersAndAsksForSearchPreferences() {
        NorvonorActivity main = signIn();
        await("search preferences", () -> prefsDialog(main) != null);
        assertNotNull(NorvonorUtils.getAuthToken());
        assertNotNull(NorvonorUtils.getSP("user_id"));
    }

    @Test
    public void savedPreferencesBringJobCards() {
        NorvonorActivity main = signInWithPrefs();
        assertEquals(3, cards(main));
    }
}
