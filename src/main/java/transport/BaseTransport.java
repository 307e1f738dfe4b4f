/*
 * Provides a default Transport whose open state is only a flag and whose sends do nothing. Its
 * reads drain OutputBuffer, a byte ring that subclasses such as DemoTransport fill with framed
 * replies.
 */
package transport;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import util.Reporter;

public abstract class BaseTransport implements Transport {

    boolean isOpen = false;

    CircularBuffer OutputBuffer = new CircularBuffer();

    @Override
    public boolean IsPortOpen() {
	return isOpen;
    }

    @Override
    public boolean OpenPort() {
	isOpen = true;
	return isOpen;
    }

    @Override
    public void ClosePort() {
	isOpen = false;
    }

    @Override
    public void SendToPort(byte[] data, int length) {
    }

    @Override
    public int ReadFromPort(byte[] buffer, int threshold) {
	int bytesread = 0;
	boolean escaped = false;
	// Leaves threshold bytes of the caller's buffer unused, so a 255-byte buffer with threshold 40
	// gets at most 215 bytes per call.
	int MaxBytes = buffer.length - threshold;

	if (IsPortOpen()) {
	    while (!OutputBuffer.isEmpty() && (bytesread < MaxBytes)) {
		byte c = OutputBuffer.pull();
		buffer[bytesread++] = c;
		if (escaped) {
		    escaped = false;
		} else {
		    if (c == DLE) {
			escaped = true;
		    } else if (c == EOT) {
			// Stops after the first unescaped EOT, so one call returns at most one frame end and
			// leaves later bytes queued.
			break;
		    }
		}
	    }
	}
	return bytesread;
    }

    @Override
    public JComponent BuildUI() throws Exception {
	JComponent jc = new JPanel(new GridBagLayout());
	GridBagConstraints c = new GridBagConstraints();
	c.anchor = GridBagConstraints.LINE_START;

	throw new Exception("No UI defined for BaseTransport");
    }

    @Override
    public void SetUIEnable(boolean b) {
    }

    @Override
    public void Report(Reporter report) {
	report.PostMessage("Base Transport:");
	report.PostMessage("  Stat: DON'T USE THIS!");
    }

    @Override
    public String[] GetAdditionalInfo(byte[] TI, int idx) {
	return null;
    }

    /**
     * begin == end means empty, and push keeps one slot free so a full buffer differs from an
     * empty one. At most 9999 bytes are held, and a push into a full buffer returns false and
     * drops the byte.
     */
    class CircularBuffer {

	final int CBUF_SIZE = 10000;
	byte[] buffer = new byte[CBUF_SIZE];
	int begin = 0;
	int end = 0;

	public CircularBuffer() {
	}

	public boolean isEmpty() {
	    return begin == end;
	}

	public boolean push(byte b) {
	    if (((begin <= end) && ((end < (CBUF_SIZE - 1)) || (begin > 0)))
		    || (end < (begin - 1))) {

		buffer[end++] = b;

		if (end >= CBUF_SIZE) {
		    end = 0;
		}

		return true;

	    } else {
		return false;
	    }
	}

	public byte pull() {
	    // The -1 returned on empty is also a possible data byte, so callers test isEmpty first, as
	    // ReadFromPort does.
	    byte b = -1;  // returned when the buffer is empty

	    if (begin != end) {

		b = buffer[begin++];

		if (begin >= CBUF_SIZE) {
		    begin = 0;
		}
	    }

	    return b;
	}
    }
}
