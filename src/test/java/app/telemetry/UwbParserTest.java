/*
 * Robolectric unit tests for UwbParser, which turns a byte stream of text frames such as +DPOS,
 * +DIST, +DVDD, +DGPIO and +INFO into typed messages. The feed helper drives parse the way a
 * reader loop does: parse gets the unread tail of a chunk and returns how many bytes it consumed,
 * and after each call messageType tells whether a frame ended. The tests cover resynchronising at
 * line ends, field counts and number formats, unit conversions, overlong input and the timeout
 * flag.
 */
package app.telemetry;

import static app.telemetry.UwbParser.UwbMessageType.UWB_PARSER_MSG_DGPIO;
import static app.telemetry.UwbParser.UwbMessageType.UWB_PARSER_MSG_DIST;
import static app.telemetry.UwbParser.UwbMessageType.UWB_PARSER_MSG_DPOS;
import static app.telemetry.UwbParser.UwbMessageType.UWB_PARSER_MSG_DVDD;
import static app.telemetry.UwbParser.UwbMessageType.UWB_PARSER_MSG_INFO;
import static app.telemetry.UwbParser.UwbMessageType.UWB_PARSER_MSG_INVALID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The frame parser's rules, fed as BluetoothLink's reader feeds it. */
@RunWith(RobolectricTestRunner.class)
public class UwbParserTest {

    /** Feeds each chunk as one read and returns the messages completed, in order. */
    private static List<UwbParser.UwbMessageType> feed(UwbParser parser, String... chunks) {
        List<UwbParser.UwbMessageType> types = new ArrayList<>();
        for (String chunk : chunks) {
            byte[] data = chunk.getBytes(StandardCharsets.UTF_8);
            // parse may consume only part of the array, for example stopping after one frame, so
            // the loop hands it the rest again until the whole chunk is used.
            int processed = 0;
            while (processed < data.length) {
                processed += parser.parse(Arrays.copyOfRange(data, processed, data.length), data.length - processed);
                // UWB_PARSER_MSG_CONTINU means no frame ended in that call; any other type,
                // INVALID included, is recorded once per call.
                if (parser.messageType != UwbParser.UwbMessageType.UWB_PARSER_MSG_CONTINU) types.add(parser.messageType);
            }
        }
        return types;
    }

    /** A fresh parser given one whole line. */
    private static UwbParser line(String frame) {
        UwbParser parser = new UwbParser();
        // The leading newline puts the frame at a line start, since input before the first line
        // end is discarded, and the trailing one completes it.
        feed(parser, "\n" + frame + "\n");
        return parser;
    }

    @Test
    public void framesSplitOverReadsAndEndedByAnyTerminatorRunAreRead() {
        UwbParser parser = new UwbParser();
        // Bytes before the first newline are dropped, and a DPOS frame cut at the read boundary is
        // held until its end arrives with the next read.
        assertEquals(List.of(), feed(parser, "OS:cut,before,the,first,line\n+DPOS:1000,T1,0,0,0,A1,0"));
        assertEquals(List.of(UWB_PARSER_MSG_DPOS), feed(parser, ",0,0,250,100,-85000\r\n"));
        assertEquals("T1", parser.dposMessage.uid);
        assertEquals(1000, parser.dposMessage.time);
        // A bare \r, a bare \n, a blank line and \r\n all end a frame, and the empty line between
        // b and c yields no message.
        assertEquals(List.of(UWB_PARSER_MSG_INFO, UWB_PARSER_MSG_INFO, UWB_PARSER_MSG_INFO),
                feed(parser, "+INFO:a\r+INFO:b\n\n+INFO:c\r\n"));
        assertEquals("c", parser.infoMessage.data);
        // one read longer than the parser's buffer, made of short frames, loses none of them
        assertEquals(Collections.nCopies(300, UWB_PARSER_MSG_DVDD), feed(parser, "+DVDD:1000,T1,3870\r\n".repeat(300)));
    }

    @Test
    public void rejectedFramesGiveInvalidAndReadingResumesAtALaterLine() {
        // Each string is wrong in one way: too few or too many fields, a non-numeric or fractional
        // value where an integer is needed, an unknown frame name, or no colon at all.
        for (String bad : new String[]{"+DPOS:1000,T1,0", "+DIST:1300,A1,x,0,0,0,-85000,0,0", "+DIMU:1,T1,2,3",
                "+DIMU:1,T1,1,2,3,4,5,6,7.5,8,9", "+INFO:a,b", "+DVDD:x,T1,3870", "+DVDD:1000,T1", "+DVDD:1,T1,3870,9",
                "+DGPIO:1000,T1,on", "+DGPIO:1000,T1,1,2", "+NOPE:1", "no colon"}) {
            assertEquals(bad, UWB_PARSER_MSG_INVALID, line(bad).messageType);
        }
        UwbParser parser = new UwbParser();
        // the line right after a rejected frame is skipped
        assertEquals(List.of(UWB_PARSER_MSG_INVALID, UWB_PARSER_MSG_INVALID, UWB_PARSER_MSG_DGPIO),
                feed(parser, "\n+DPOS:1,2,3\r\n+DPOS:1000,T1,0,0,0,A1,0,0,0,250,100,-85000\r\n+DGPIO:1000,T1,5\r\n"));
    }

    @Test
    public void anOverlongFrameIsDropped() {
        UwbParser parser = new UwbParser();
        // A 3000-character INFO line must not be delivered as INFO, whatever the parser reports
        // for it, and the short frame after it must be read normally.
        List<UwbParser.UwbMessageType> types = feed(parser, "\n+INFO:" + "a".repeat(3000) + "\n", "+INFO:ok\n");
        assertFalse(types.subList(0, types.size() - 1).contains(UWB_PARSER_MSG_INFO));
        assertEquals(UWB_PARSER_MSG_INFO, parser.messageType);
        assertEquals("ok", parser.infoMessage.data);
    }

    @Test
    public void distanceIsInCentimetresAndPowerInThousandthsMappedToPercent() {
        UwbParser dpos = line("+DPOS:1000,T1,0,0,0,A1,0,0,0,250,100,-85000");
        assertEquals(2.5, dpos.dposMessage.distance, 1e-9);
        assertEquals(50.0, dpos.dposMessage.percent, 1e-9);
        assertEquals(-85000, dpos.dposMessage.rxPower);
        // Distance fields 250 and 1234 become 2.5 m and 12.34 m, so they are read as centimetres;
        // rxPower keeps the raw -85000.
        UwbParser dist = line("+DIST:1300,A1,1234,0,0,0,-75000,0,0");
        assertEquals(UWB_PARSER_MSG_DIST, dist.messageType);
        assertEquals("A1", dist.distMessage.anchorUid);
        assertEquals(12.34, dist.distMessage.distance, 1e-9);
        assertEquals(100.0, dist.distMessage.percent, 1e-9);
        // a level at or below twice the 0% level is no reading
        assertEquals(UWB_PARSER_MSG_INVALID, line("+DIST:1300,A1,250,0,0,0,-190000,0,0").messageType);
        // -85000 gives 50 % and -75000 gives 100 %; with the comment above, the 0 % level is
        // -95000, whose double, -190000, is rejected while -189000 is still read.
        assertEquals(UWB_PARSER_MSG_DPOS, line("+DPOS:1000,T1,0,0,0,A1,0,0,0,250,100,-189000").messageType);
    }

    @Test
    public void batteryAndDetectorFramesTakeTimeAndValueFromTheirThreeFields() {
        // DVDD's third field becomes power as a double, while DGPIO keeps its time and a long
        // status.
        UwbParser dvdd = line("+DVDD:1000,T1,3870");
        assertEquals(UWB_PARSER_MSG_DVDD, dvdd.messageType);
        assertEquals(3870.0, dvdd.dvddMessage.power, 0);
        // The frame name is matched without regard to case, as the lower-case "+dgpio" shows.
        UwbParser dgpio = line("+dgpio:1500,T1,9000000");
        assertEquals(UWB_PARSER_MSG_DGPIO, dgpio.messageType);
        assertEquals(1500, dgpio.dgpioMessage.time);
        assertEquals(9000000L, dgpio.dgpioMessage.status);
    }

    @Test
    public void infoFramesMentioningATimeoutInAnyCaseAreTimeouts() {
        // The match ignores case, so "TimeOut" counts, and a text with no timeout in it leaves the
        // flag false.
        assertTrue(line("+INFO:mobile rx TimeOut").infoMessage.timeout);
        assertFalse(line("+INFO:started").infoMessage.timeout);
    }
}
