import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * SMS push (J24): a short message to the descriptor's SMS-Port, sent through the sms:// stand-in, carries
 * the URL of a JMP text; the program fetches it and shows the message, plays the preview or downloads the
 * track, one message each (what the preview and the download do then: DownloadJobsTest).
 */
public class SmsTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    private static void sms(String jmp) throws Exception {
        Phone.home();
        Connection.deliver(Phone.smsPort, DownloadJobsTest.shop() + "/jmp/" + jmp);
    }

    @Test
    public void messageIsShownAndItsLinkOpensTheShop() throws Exception {
        sms("message?track=1");
        Phone.waitForPage("New in the shop");
        assertEquals("Morning Tone by The Sine Waves (EUR 0.99)", Phone.text());
        Phone.softKey("Open");
        Phone.shopPage("Morning Tone");
    }

    @Test
    public void previewPlays() throws Exception {
        sms("preview?track=2");
        DownloadJobsTest.previewPlaying();
        Phone.shopPage("Low Hum");
    }

    @Test
    public void downloadLandsInTheLibrary() throws Exception {
        byte[] body = DownloadJobsTest.body(3);
        sms("download?track=3");
        DownloadJobsTest.downloaded("SquareDancePulseTrain.sdc", body);
    }
}
