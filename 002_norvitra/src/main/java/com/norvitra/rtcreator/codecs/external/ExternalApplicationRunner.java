package com.norvitra.rtcreator.codecs.external;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs external application and waits until it finishes its work. May get application output
 * and pass it into the specified output stream.
 * 
 *
 */
public class ExternalApplicationRunner {
	
    /**
     * Reassigned on each run, so one runner must not run twice at the same time.
     */
    Process process;
    
    String command;
    
    /**
     * InputStream to send application which will represent an input of 
     * an external application.
     */
    InputStream appInput = null;
    
    /**
     * OutputStream used to retrieve data which will representing an output of an external 
     * application.
     */
    OutputStream appOutput = null;
    
    /**
     * Construct runner for an external application. The command used to execute application 
     * passed.
     * 
     * @param command the command used to execute external application
     */
    public ExternalApplicationRunner(String command) {
    	this.command = command;
    }
    
    /**
     * Construct runner for an external application with the command used to execute external 
     * application. Application's input and output redirected. Application's output redirected to 
     * <code>appOutput</code> OutputStream. Application's input redirected from <code>appInput</code>
     * InputStream. 
     * 
     * @param command the command used to execute external application
     * @param appInput InputStream which must be used to retrieve application input data
     * @param appOutput OutputStream used to write application's output data
     */
    public ExternalApplicationRunner(String command, InputStream appInput, OutputStream appOutput) {
    	this.command = command;
    	this.appInput = appInput;
    	this.appOutput = appOutput;
    }

    /**
     * Execute application previously set and return its exit status.
     * The call blocks until the application completes.
     *  
     * @return exit status of executed application.
     */
    
    public int run() {
    	return run(false, false);
    }
    
    /**
     * Execute application previously set and return it's exit status.
     * The call blocks until the application completes. If <code>drainStdOut</code> is true
     * all contents of application's output will be read and copied to the standard output.
     * The same applies to error output. 
     *  
     * @param drainStdOut if true read all application's output and copy it to the standard output
     * @param drainErrOut if true read application's error output and copy it to the standard output
     * @return exit status of executed application.
     */    
    public int run(boolean drainStdOut, boolean drainErrOut) {
    	process = null;
    	try {
    		// exec(String) splits the command on whitespace, so an argument containing spaces
    		// cannot be passed as one token.
    		process = Runtime.getRuntime().exec(command);
    		if (appInput != null) {
    			// All input is written and the stream closed before any output is read, so the
    			// application sees end of input.
    			writeStreamContents(appInput, process.getOutputStream());
    			process.getOutputStream().close();
    		}
    		
    		if (appOutput != null) {
    			// Copies until the application closes its output; a later drainStdOut on the same
    			// stream then finds nothing.
    			writeStreamContents(process.getInputStream(), appOutput);
    		}
    		
    		if (drainStdOut) {
    			drainStream(process.getInputStream());
    		}
    		
    		// Error output is read only after standard output has reached its end.
    		if (drainErrOut) {
    			drainStream(process.getErrorStream());
    		}
    		
		} catch (IOException e) {
			// A null process means exec itself failed; once the process has started, I/O errors
			// are printed and the method still waits for it.
			if (process == null) {
				throw new IllegalStateException("Unable to start external application: " + command, e);
			}
			e.printStackTrace();
		}
		
		try {
			// If the wait is interrupted, exitValue below throws IllegalThreadStateException while
			// the process is still running.
			process.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		int exitValue = process.exitValue();
		
		// release the process
		process.destroy();
		return exitValue;
    }
    
    /**
     * Copies byte by byte until end of stream; neither stream is closed here.
     */
    private void writeStreamContents(InputStream in, OutputStream out) throws IOException {
        int next;
        while ((next = in.read()) != -1) {
            out.write(next);
        }
    }
    
    private void drainStream(InputStream in) throws IOException {
        // A 16 KB buffer keeps single-byte reads off the pipe. Whichever stream is drained, its
        // bytes go to System.out.
        InputStream errorStream = new BufferedInputStream(in, 16384);
        int next;
        while ((next = errorStream.read()) != -1) {
          System.out.write(next);
        }
    }

}
