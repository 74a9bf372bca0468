/*
 * Exercises OpenProfileManager against the stub server. Each setter must change one profile field
 * and keep the others as stored, and server refusals must come out as typed exceptions rather than
 * return values.
 */
package com.xiaomi.opensdk.pdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.xiaomi.opensdk.pdc.exception.AuthenticationException;
import com.xiaomi.opensdk.pdc.exception.UnretriableException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OpenProfileManagerTest {
    @Rule
    public StubRule stub = new StubRule();

    private OpenProfileManager manager(String token) {
        // Every call builds a new manager, so whatever the assertions see must have come from the
        // stub server.
        return new OpenProfileManager(new OpenPdcSyncServerAdapter.DefaultEnvironment(stub.context), "client", token);
    }

    @Test
    public void eachSetKeepsTheOtherFields() throws Exception {
        manager(StubServer.TOKEN).setBirthday(946684800000L);
        manager(StubServer.TOKEN).setGender(UserProfile.Gender.MALE);
        // The birthday and the gender were set by different managers, so the combined profile
        // shows that each set kept the other field.
        assertEquals(new UserProfile(946684800000L, UserProfile.Gender.MALE), manager(StubServer.TOKEN).getUserProfile());
    }

    @Test
    public void failuresBecomeExceptions() throws Exception {
        try {
            // Nothing is stored yet for this token, and the fetch is expected to throw
            // UnretriableException rather than return an empty profile.
            manager(StubServer.TOKEN).getUserProfile();
            fail("no profile stored yet");
        } catch (UnretriableException expected) {
        }
        try {
            // A token the stub server refuses must surface as AuthenticationException.
            manager("wrong").setGender(UserProfile.Gender.FEMALE);
            fail("token refused");
        } catch (AuthenticationException expected) {
        }
    }
}
