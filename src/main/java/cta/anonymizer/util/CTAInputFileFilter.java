/*
 * Decides whether a file is a batch-mode input by asking two FileTypeFilter instances, a
 * packet-capture filter and an ASCII text filter, and accepting the file if either one does.
 * Implementing both the Swing and java.io FileFilter interfaces lets one object serve a
 * JFileChooser and a directory listing alike, while addFiltersToChooser offers each inner filter
 * to a chooser as a separate choice.
 */
package cta.anonymizer.util;

import com.sri.util.gui.FileTypeFilter;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * A class extending javax.swing.filechooser.FileFilter in order to provide
 * filtering of Cyber-TA batch-mode input file types. This class is used only
 * internally by the Cyber-TA.
 *
 * @see javax.swing.filechooser.FileFilter
 */

public class CTAInputFileFilter extends FileFilter
				implements java.io.FileFilter {

    public	static 	final	String	version_string =
	"$Id: CTAInputFileFilter.java,v 1.1 2008/05/06 22:32:50 jdoe Exp $";

    public	static	final	String	DefaultDescription = 
	    "Cyber-TA batch-mode input file";

    protected	String			description;
    protected	FileTypeFilter[]	filters;

    public	CTAInputFileFilter()	{
	this(DefaultDescription);
    }
    public	CTAInputFileFilter(String description)	{
	this.description = description;

	// The array size fixes the set of filters; accept and addFiltersToChooser both walk the whole
	// array, so a new filter needs only a slot here.
	filters = new FileTypeFilter[2];
	filters[0] = FileTypeFilter.FullPacketCaptureFile();
	filters[1] = new FileTypeFilter("ASCII text",
			"snort \"fast\" ASCII output log.");
    }

    public synchronized boolean accept(File f)	{
	boolean	ret_val = false;

	for(int i = 0; i < filters.length; i++)	{
	    if(filters[i].accept(f))	{
		ret_val = true;
		break;
	    }
	}

	return	ret_val;
    }

    public synchronized String getDescription()	{
	return	description;
    }

    public synchronized void addFiltersToChooser(JFileChooser chooser)	{
	for(int i = 0; i < filters.length; i++)	{
	    chooser.addChoosableFileFilter(filters[i]);
	}
    }
}
