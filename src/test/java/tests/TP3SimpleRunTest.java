package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatatec.responsecardsdk.Device;
import com.quatatec.responsecardsdk.PresenterCardCommand;
import com.quatatec.responsecardsdk.Response;
import com.quatatec.responsecardsdk.internal.StandInReceivers;
import com.quatatec.responsecardsdk.receiver.Receiver;
import com.tellato.c3pollingsupport.C3ToolServiceTest;
import com.tellato.c3pollingsupport.ToolClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import standin.ReceiverStandIn;

/**
 * The console program TP3SimpleTest, run as a user runs it and through its listener methods.
 */
public class TP3SimpleRunTest
{
	@Test
	public void reportsRefusedLicenceListsAfterInputAndEndsOnX() throws Exception
	{
		File out = File.createTempFile("tp3simple", ".txt");
		// Uses the same java binary and the test classpath, taken from the surefire property under
		// Maven and otherwise from java.class.path. Errors are merged into the output file.
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				TP3SimpleTest.class.getName()).redirectErrorStream(true).redirectOutput(out).start();
		OutputStream in = p.getOutputStream();
		// "a" plus Enter asks the program to act; the pause gives it time to print before "x" ends
		// it.
		in.write("a\n".getBytes(StandardCharsets.US_ASCII));
		in.flush();
		Thread.sleep(1500);
		in.write("x".getBytes(StandardCharsets.US_ASCII));
		in.flush();
		// waitFor returns false if the process is still running after 20 seconds, so a hang fails
		// the test instead of blocking it.
		assertTrue(p.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		String s = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue(s, s.contains("Context:\n  OS: "));
		// The licence is refused, so getting the receiver manager throws and the later
		// listReceivers reports an exception too.
		assertTrue(s, s.contains(">getReceiverMan\n  !Exception: Invalid license\n>listReceivers\n  !Exception="));
		assertTrue(s, s.endsWith("User ended test...exiting\n"));
	}

	@Test
	public void printsReceiversAndEvents() throws Exception
	{
		// Model 2 receiver with id 1A2B3C, firmware 1.2 and channel 41.
		ReceiverStandIn device = new ReceiverStandIn(2, "1A2B3C", "1.2", 41);
		Receiver rec = StandInReceivers.open(device);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Autoflush with UTF-8, so every println is already in buf when it is read back at 348.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try
		{
			TP3SimpleTest t = new TP3SimpleTest();
			t.receiverAdded(rec);
			Device dev = new Device();
			dev.setId("C75831");
			Response r = new Response();
			r.setDevice(dev);
			r.setResponse("3");
			t.responseReceivedEvent(r);
			t.participantMessageReceivedEvent(dev, "HELLO");
			t.presenterCardCommandReceivedEvent(dev, PresenterCardCommand.NEXT_SLIDE);
			ToolClient.setField(TP3SimpleTest.class, t, "receiverMan", C3ToolServiceTest.managerWith(rec));
			t.process();
			t.receiverRemoved(rec);
		}
		finally
		{
			System.setOut(old);
			// The receiver is closed in finally so it is released even when a call above throws.
			StandInReceivers.close(rec);
		}
		String s = buf.toString("UTF-8");
		String line = rec.getModel() + ";" + rec.getId() + ";41;" + rec.getFirmwareVersion();
		// No receiver manager (licence refused), so the poll it starts finds no receiver.
		assertTrue(s, s.contains(":ReceiverAdded=" + line + "\n>startPoll\n  !No Receiver\n"));
		assertTrue(s, s.contains(":ResponseReceived=3;C75831\n"));
		assertTrue(s, s.contains(":participatnMessageReceived=C75831 HELLO\n"));
		assertTrue(s, s.contains(":presenterCardCommandReceived=C75831 NEXT_SLIDE\n"));
		assertTrue(s, s.contains(">listReceivers\n  +Receiver=" + line + "\n"));
		assertTrue(s, s.contains(":ReceiverRemoved=" + line + "\n"));
	}
}
