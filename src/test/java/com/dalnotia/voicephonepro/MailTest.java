/*
 * Checks that new mail is spoken and that the mail screen schedules its polling alarm, using an
 * in-process GreenMail IMAPS server. Before each test, the server starts on a free port, two
 * messages are delivered to one account, and the app's preferences are switched on with matching
 * credentials. alarm() fires the MailAlarm broadcast and waits for the receiver's asynchronous
 * check to finish. It then drains every started service intent to collect the spoken texts. After
 * each test, the server stops and its system properties are cleared so they cannot leak into other
 * tests.
 */
package com.dalnotia.voicephonepro;

import android.content.Intent;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The test server's SSL wants the JDK's provider, not Conscrypt. */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailTest extends AppTestBase {
    private GreenMail server;

    @Before
    public void mailbox() throws Exception {
        server = new GreenMail(ServerSetupTest.IMAPS.dynamicPort());
        server.start();
        // The port is only known once the server has started, so it is published as a system
        // property for the IMAPS client to pick up.
        System.setProperty("mail.imaps.port", String.valueOf(server.getImaps().getPort()));
        // Makes the IMAPS client accept the test server's certificate for any host.
        System.setProperty("mail.imaps.ssl.trust", "*");
        GreenMailUser user = server.setUser("me@example.test", "me@example.test", "secret");
        // One sender has a display name and one is a bare address; the expected texts show the
        // name is spoken when present and the address otherwise.
        for (String[] mail : new String[][]{{"Ann <ann@example.org>", "Lunch"}, {"bob@example.org", "Report"}}) {
            MimeMessage message = new MimeMessage((Session) null);
            message.setFrom(new InternetAddress(mail[0]));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress("me@example.test"));
            message.setSubject(mail[1]);
            message.setText("Hi");
            user.deliver(message);
        }
        // commit() writes synchronously, so the settings are stored before any alarm fires.
        pref.edit().putBoolean("ReadMail", true).putString("MailAddress", "me@example.test").putString("MailPwd", "secret").commit();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("mail.imaps.port");
        System.clearProperty("mail.imaps.ssl.trust");
    }

    /** The mail alarm goes off; returns the texts SpeechService was asked to speak once the check ends. */
    private List<String> alarm() throws Exception {
        Intent intent = new Intent(app, Listener.class).setAction("MailAlarm");
        broadcast(intent);
        // The receiver finishes its check asynchronously, so the test waits up to 30 s on each
        // Listener's pending result before reading what was spoken.
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            if (!(registered.broadcastReceiver instanceof Listener)) continue;
            ShadowBroadcastPendingResult check = Shadow.extract(shadowOf(registered.broadcastReceiver).getOriginalPendingResult());
            check.getFuture().get(30, TimeUnit.SECONDS);
        }
        List<String> spoken = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) spoken.add(started.getStringExtra("TextToSpeak"));
        return spoken;
    }

    @Test
    public void newMailIsReadOnce() throws Exception {
        List<String> spoken = alarm();
        assertEquals(2, spoken.size());
        assertTrue(spoken.contains("New mail from Ann. Lunch"));
        assertTrue(spoken.contains("New mail from bob@example.org. Report"));
        // A second check finds both messages already handled and speaks nothing.
        assertTrue(alarm().isEmpty());
    }

    @Test
    public void wrongPasswordSpeaksNothing() throws Exception {
        pref.edit().putString("MailPwd", "wrong").commit();
        // With the wrong password the login fails, and no text is requested.
        assertTrue(alarm().isEmpty());
    }

    @Test
    public void mailScreenSetsTheAlarmAndMasksThePassword() {
        // Starting with ReadMail off makes the first tap turn it on.
        pref.edit().putBoolean("ReadMail", false).commit();
        SubSettings mail = open("MailSettings");
        // The stored password is six letters but the summary is four stars, so the mask does not
        // reveal the length.
        assertEquals("****", mail.findPreference("MailPwd").getSummary());
        ShadowAlarmManager alarms = alarms();
        tap(mail, "ReadMail");
        // 60000 ms, so the mailbox is polled once a minute.
        assertEquals(60000, alarms.getNextScheduledAlarm().getIntervalMs());
        tap(mail, "ReadMail");
        // The second tap turns reading off and must cancel the alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
