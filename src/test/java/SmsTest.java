import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * SMS push (J24): a short message to the descriptor's SMS-Port, sent through the sms:// stand-in, carries
 * the URL of a JMP text; the program fetches it and shows the message, plays the preview or downloads the
 * track, one message each.
 */
public class SmsTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    private static void sms(String jmp) throws Exception {
        Navigator.getInstance().showHome();
        assertTrue(Phone.waitForScreen(PlayerScreen2.class, 5000));
        Connection.deliver(Phone.smsPort, DownloadJobsTest.shop() + "/jmp/" + jmp);
    }

    @Test
    public void messageIsShownAndItsLinkOpensTheShop() throws Exception {
        sms("message?track=1");
        DownloadJobsTest.message("New in the shop");
        TextLabel2 text = (TextLabel2) ((SubtitledPage) Phone.screen()).items[0];
        assertEquals("Morning Tone by The Sine Waves (EUR 0.99)", text.text);
        Phone.softKey("Open");
        DownloadJobsTest.trackPageShown("Morning Tone");
    }

    @Test
    public void previewPlaysThenTheTrackPageOpens() throws Exception {
        sms("preview?track=2");
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() instanceof DownloadProgressPage && ((DownloadProgressPage) Phone.screen()).preview
                        && MediaPlayback.getInstance().getState() == 2;
            }
        }, 20000));
        assertEquals(750000, MediaPlayback.getInstance().player.getDuration());
        DownloadJobsTest.trackPageShown("Low Hum");
    }

    @Test
    public void downloadLandsInTheLibrary() throws Exception {
        byte[] body = DownloadJobsTest.body(3);
        sms("download?track=3");
        DownloadJobsTest.downloaded("SquareDancePulseTrain.sdc", body);
    }
}
