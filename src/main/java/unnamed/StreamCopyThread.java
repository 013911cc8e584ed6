package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamCopyThread extends Thread
{
    final InputStream input;
    final OutputStream output;

    public StreamCopyThread(InputStream input, OutputStream output)
    {
        this.input = input;
        this.output = output;
    }

    @Override
    public final void run()
    {
        byte[] buf = new byte[8192];
        int count;
        try
        {
            while ((count = this.input.read(buf)) > 0)
            {
                output.write(buf, 0, count);
            }
            this.input.close();
            this.output.flush();
            this.output.close();
        }
        catch (IOException e)
        {
            this.getClass().getSimpleName();
        }
    }
}
