/*
 * Describes one ringtone format: its identifier, display name, extensions in order, role flags and
 * an ordered list of options. Options can share a Group, in which turning one on clears the others
 * and turning the last one off brings back a default. Each option can also carry Rules that
 * enable, disable or deselect another option when it changes. clone copies the options, then
 * rebuilds groups and rules so they point at the copies, matching options by list index.
 * getCurrentOptions joins the text and values of the used options into one string.
 */
package com.norvitra.rtcreator.gui;

import com.norvitra.rtcreator.Ringtone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * <code>RingtoneType</code> record keeps all information concerning specific
 * ringtone format. This class provides getters to read all the needed
 * options.
 * </p>
 */
public class RingtoneType implements Cloneable {

    /**
     * One switch of a format: its text and description, whether it is used, whether it is its
     * group's default, an optional parent, whether it is enabled, and the rules it fires when it
     * changes.
     */
    public static class Option implements Cloneable {
    	
    	private String option;

        private String description;

        private boolean used = false;
        
        private boolean def = false;
        
        protected Group group = null;
        
        private Option parent = null;

        private boolean enabled = true;
        
        private List rules = new LinkedList(); 
        
        public Option(String option, String description) {
			this(option, description, false);
        }

        public Option(String option, String description, boolean def) {
			this(option, description, def, null, null);
        }
        
        public Option(String option, String description, Group group) {
			this(option, description, false, null, group);
        }

        public Option(String option, String description, boolean def,
				Group group) {
            this(option, description, def, null, group);
        }

        public Option(String option, String description, boolean def,
                Option parent) {
            this(option, description, def, parent, null);
        }
        
        /**
         * Every other constructor ends here. Passing a group registers the new option in it, so a
         * group is filled just by constructing its members.
         */
        public Option(String option, String description, boolean def,
                Option parent, Group group) {
            super();
            this.option = option;
            this.description = description;
            this.def = def;
            this.parent = parent;
            this.group = group;
            
            if (group != null) group.add(this);
        }

    	
		public String getOption() {
			return this.option;
		}
		
		public void setOption(String option) {
			this.option = option;
		}
		
		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}
        
		public Option getParent() {
            return parent;
        }

        /**
         * Changes only the flag, with no group or rule side effects; Group uses it so that
         * clearing or restoring members starts no further cascade.
         */
        boolean isUsed() {
            return used;
        }
        void setUsed(boolean used) {
            this.used = used;
        }
        
        /**
         * Marks the option used, lets the group clear every member with different option text,
         * then runs each rule's select action in the order the rules were added. A rule may turn
         * another option off, which in turn runs that option's own group and rules.
         */
        public void turnOn(){
        	setUsed(true);
        	if (group != null) group.notifyOn(this);
        	for (Iterator iterator = rules.iterator(); iterator.hasNext();) {
				Rule rule = (Rule) iterator.next();
				rule.applyWhenSelected(this);
			}
        }

        /**
         * Clears the flag first, so the group's check sees this option as unused; if no member is
         * then used, the group marks its default used again. So turning off the only used option,
         * when it is itself that default, leaves it marked used, although its rules' deselect
         * actions still run.
         */
        public void turnOff(){
        	setUsed(false);
        	if (group != null) group.notifyOff(this);
        	for (Iterator iterator = rules.iterator(); iterator.hasNext();) {
				Rule rule = (Rule) iterator.next();
				rule.applyWhenDeselected(this);
			}
        }
        
        public void toggle(){
        	if (isUsed()) turnOff();
        	else turnOn();
        }

        public void setDefault(){
        	setDefault(true);
        }
        
        public void setDefault(boolean def){
        	this.def = def;
        }
        
        public boolean isDefault(){
        	return def;
        }

        /**
         * Object.clone copies the fields, so the copy still points at the same group and parent.
         * The rule list is copied into a new list that holds the same Rule objects.
         * RingtoneType.clone rebinds the group and rebuilds the rules afterwards.
         */
        protected Object clone() {
    		Option o = null;
    		try{
    			o = (Option)super.clone();
    		}catch(CloneNotSupportedException ex){
    			ex.printStackTrace();
    		}
    		
    		o.rules = new ArrayList(rules);
    		return o;
    	}
    	
		public Group getGroup() {
			return group;
		}


		public void setGroup(Group group) {
			this.group = group;
		}


		public boolean isEnabled() {
			return enabled;
		}


		/**
		 * Only the enabled flag changes, never the used flag; each rule is told the new state.
		 */
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
			for (Iterator iterator = rules.iterator(); iterator.hasNext();) {
				Rule rule = (Rule) iterator.next();
				rule.applyWhenEnabledOrDisabled(this, enabled);
			}
		}
		
		public void addRule(Rule r){
			rules.add(r);
		}
		
		public List getRules(){
			return rules;
		}


		public int getIndex(String searchAfter){
			return getOption().indexOf(searchAfter);
		}
		
		/**
		 * An option counts as taking a value when its text contains "=".
		 */
		public boolean hasValue(){
			if (getIndex("=")==-1) return false;
			else return true;
		}
    }


    /**
     * An option whose value is appended straight after its option text in getCurrentOptions.
     */
    public static class ValueOption extends Option{
       
    	private String optionValue;

		public ValueOption(String option, String description,
				String optionValue) {
			this(option, description, false, optionValue);
		}

    	public ValueOption(String option, String description, boolean def,
				String optionValue) {
			this(option, description, def, null, null, optionValue);
		}

    	public ValueOption(String option, String description, Group group,
				String optionValue) {
			this(option, description, false, null, group, optionValue);
		}
    	
    	public ValueOption(String option, String description, boolean def, Group group,
				String optionValue) {
			this(option, description, def, null, group, optionValue);
		}
    	
    	public ValueOption(String option, String description, boolean def, Option parent,
				String optionValue) {
			this(option, description, def, parent, null, optionValue);
		}

    	public ValueOption(String option, String description, boolean def, Option parent, Group group, String optionValue) {
    		super(option, description, def, parent, group);
    		this.optionValue = optionValue;
    	}
    	
		public String getOptionValue() {
			return optionValue;
		}

		public void setOptionValue(String optionValue) {
			this.optionValue = optionValue;
		}
    }
    
    /**
     * Members are kept in the order added; a group is identified by reference, as it has no equals
     * of its own.
     */
    public static class Group{
    	List options = new ArrayList();
    	String title = "";

    	public Group() {
		}
    	
    	public Group(String groupTitle){
    		title = groupTitle;
    	}
    	
		public void add(Option o){
    		options.add(o);
    	}
    	
    	/**
    	 * Compares by option text rather than by reference, so members that share the selected
    	 * option's text stay as they are. The others are cleared with setUsed, so their rules do
    	 * not run.
    	 */
    	public void notifyOn(Option o){
    		for (Iterator iter = options.iterator(); iter.hasNext();) {
				Option element = (Option) iter.next();
				if (!element.getOption().equals(o.getOption())) {
					element.setUsed(false);
				}
			}
    	}

    	/**
    	 * firstDefault is overwritten on each default found, so it ends as the last default member
    	 * in list order. It is marked used only when no member at all is used. For example, with A
    	 * as default and B on, turning B off leaves both unused, so A is marked used.
    	 */
    	public void notifyOff(Option o){
    		Option firstDefault = null;
    		boolean makeDefaultUsed = true;
    		for (Iterator iter = options.iterator(); iter.hasNext();) {
				Option element = (Option) iter.next();
    			if (element.isDefault()) {
    				firstDefault = element;
    			}
				makeDefaultUsed = makeDefaultUsed && !element.isUsed();
			}
    		if (makeDefaultUsed && firstDefault != null) {
    			firstDefault.setUsed(true);
    		}
    		
    	}
    	
    	public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}
    	
		/**
		 * Compares by reference, so only the given object is exempt, not other members with the
		 * same text.
		 */
		public boolean hasNoUsedExceptFor(Option unless){
			for (Iterator iter = options.iterator(); iter.hasNext();) {
				Option element = (Option) iter.next();
				if (element != unless && element.isUsed()) {
					return false;
				}
			}
			return true;
		}
		
    }
    
    /**
     * Makes the subject option unselectable while the owner option is selected. The subject is
     * re-enabled on deselect only when enableOnDeselect is true, which the one-argument
     * constructor sets.
     */
    public class DeselectAndDisableRule implements Rule{
    	Option subject;
    	boolean enableOnDeselect;
    	
    	public DeselectAndDisableRule(Option subject) {
    		this(subject,true);
		}

		public DeselectAndDisableRule(Option subject, boolean enableOnDeselect){
    		this.subject = subject;
    		this.enableOnDeselect = enableOnDeselect;
    	}
    	
		/**
		 * Turning the subject off first runs its group and deselect rules while it is still
		 * enabled; disabling it afterwards then runs its enable-state rules.
		 */
		public void applyWhenSelected(Option who) {
			// turn off and disable;
			subject.turnOff();
			subject.setEnabled(false);
		}

		/**
		 * The subject is only re-enabled; it stays deselected.
		 */
		public void applyWhenDeselected(Option who) {
			if (enableOnDeselect) subject.setEnabled(true);
		}

		public void applyWhenEnabledOrDisabled(Option who, boolean newState) {

		}

		/**
		 * Finds the subject's position by reference in the source list and builds the same rule
		 * for the option at that position in the target list, so both lists must be parallel. A
		 * subject missing from the source list raises InternalError.
		 */
		public Rule clone(List sourceOptions, List targetOptions) {
			for (int i=0; i<sourceOptions.size(); i++){
				if (((Option)sourceOptions.get(i))==subject) 
					return new DeselectAndDisableRule((Option)targetOptions.get(i), enableOnDeselect);
			}
			throw new InternalError("Appropriate option not found: impossible error");
		}
    }
  
    /**
     * Keeps the subject enabled exactly while the owner is selected. When the owner's own enabled
     * state changes, the subject is enabled whatever newState is.
     */
    public class EnableRule implements Rule{
    	Option subject;
    	public EnableRule(Option subject){
    		this.subject = subject;
    	}
		public void applyWhenSelected(Option who) {
			subject.setEnabled(true);
		}

		public void applyWhenDeselected(Option who) {
			subject.setEnabled(false);
		}

		public void applyWhenEnabledOrDisabled(Option who, boolean newState) {
			subject.setEnabled(true);
		}

		public Rule clone(List sourceOptions, List targetOptions) {
			for (int i=0; i<sourceOptions.size(); i++){
				if (((Option)sourceOptions.get(i))==subject) 
					return new EnableRule((Option)targetOptions.get(i));
			}
			throw new InternalError("Appropriate option not found: impossible error");
		}
    }
    
    /**
     * Actions an option runs on its rules from turnOn, turnOff and setEnabled; clone maps a rule
     * onto the matching option of a copied list.
     */
    public interface Rule{
    	void applyWhenSelected(Option who);
    	void applyWhenDeselected(Option who);
    	void applyWhenEnabledOrDisabled(Option who, boolean newState);
    	Rule clone(List sourceOptions, List targetOptions);
    }
    
	private String format; // format identifier

    private String displayName; // format name to display in format selection
                                // ComboBoxes

    private Collection extensions = new LinkedList(); // extension produced when the conversion is performed

    private boolean input; // indicates whether the format can be used as a conversion source

    private boolean output; // indicates whether the format can be used as a conversion target

    private boolean noteBased; // indicates whether the format can be used in note-based conversion strategy

    private boolean waveBased; // indicates whether the format can be used in wave-based conversion strategy

    /**
     * Order matters here: clone and the rules match options between a type and its copy by index
     * in this list.
     */
    private List options = new ArrayList();

    /**
     * <p>
     * Constructs a new instance of <tt>RingtoneType</tt> with given values
     * </p>
     * 
     * @param format
     * @param input
     * @param output
     * @param noteBased
     * @param waveBased
     * @param displayName
     * @param extension
     */
    public RingtoneType(String format, boolean input, boolean output,
            boolean noteBased, boolean waveBased, String displayName,
            String[] extension) {
    	this(format, input, output, noteBased, waveBased, displayName, extension, null);
    }

    /**
     * <p>
     * Constructs a new instance of <tt>RingtoneType</tt> with given values
     * </p>
     * 
     * @param format
     * @param input
     * @param output
     * @param noteBased
     * @param waveBased
     * @param displayName
     * @param extension
     * @param options
     */
    public RingtoneType(String format, boolean input, boolean output,
            boolean noteBased, boolean waveBased, String displayName,
            String[] extension, Option[] options) {
        this.format = format;
        this.displayName = displayName;
        
        // extension must not be null, since its length is read; options may be null, which adds
        // none.
        for (int i=0; i<extension.length; i++)
			this.extensions.add(extension[i]);
        
        this.input = input;
        this.output = output;
        this.noteBased = noteBased;
        this.waveBased = waveBased;
        if (options!=null)
            for (int i = 0; i < options.length; i++) {
                addOption(options[i]);
            }
        // Called last, after every field above is set.
        init();
    }

    /**
     * Hook for subclasses, empty here. Because the constructor calls it, a subclass's field
     * initializers have not yet run when it executes.
     */
    protected void init() {
    }

    /**
     * <p>
     * Returns the format identifier of receiver
     * </p>
     * 
     * @return the format
     */
    public String getFormat() {
        return format;
    }

    /**
     * <p>
     * Sets the format identifier of receiver
     * </p>
     * 
     * @param format the format to set
     */
    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * <p>
     * Returns the format name to display
     * </p>
     * 
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * <p>
     * Sets the format name to display
     * </p>
     * 
     * @param displayName the displayName to set
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * <p>
     * Returns collection of possible format extensions
     * </p>
     * 
     * @return the extensions
     */
    public Collection getExtensions() {
        return extensions;
    }

    /**
     * <p>
     * Sets collection of possible format extensions
     * </p>
     * 
     * @param extensions the extensions to set
     */
    public void setExtensions(Collection extensions) {
        this.extensions = extensions;
    }

    public void addExtension(String s) {
        extensions.add(s);
    }

    /**
     * <p>
     * Returns the first format extension
     * </p>
     * 
     * @return the first extension
     */
    public String getFirstExtension() {
        // Returns the first extension in insertion order; with no extensions, Iterator.next throws
        // NoSuchElementException.
        return (String) extensions.iterator().next();
    }
    
    /**
     * <p>
     * Returns <code>true</code> if the argument indicates an object describing a type with the same format.
     * Otherwise returns <code>false</code>.
     * </p>

     */
    public boolean equals(Object obj){
    	// Types are equal when their format identifiers are equal, whatever their other fields; a
    	// null format here throws NullPointerException.
    	if (obj instanceof RingtoneType){    	
    		return this.format.equals(((RingtoneType)obj).getFormat());
    	}else{
    		return false;
    	}
    	
    }

	/**
	 * @return the input
	 */
	public boolean isInput() {
		return input;
	}

	/**
	 * @param input the input to set
	 */
	public void setInput(boolean input) {
		this.input = input;
	}

	/**
	 * @return the output
	 */
	public boolean isOutput() {
		return output;
	}

	/**
	 * @param output the output to set
	 */
	public void setOutput(boolean output) {
		this.output = output;
	}

	/**
	 * @return the noteBased
	 */
	public boolean isNoteBased() {
		return noteBased;
	}

	/**
	 * @param noteBased the noteBased to set
	 */
	public void setNoteBased(boolean noteBased) {
		this.noteBased = noteBased;
	}

	/**
	 * @return the waveBased
	 */
	public boolean isWaveBased() {
		return waveBased;
	}

	/**
	 * @param waveBased the waveBased to set
	 */
	public void setWaveBased(boolean waveBased) {
		this.waveBased = waveBased;
	}

    /**
     * The default suffix is empty; SameDirectoryConversionStrategy puts it between the base name
     * and the extension.
     */
    public String getSuffix(){
    	return "";
    }
    
    /**
     * The default passes the ringtone through unchanged.
     */
    public Ringtone preprocess(Ringtone r){
    	return r;
    }

    public void addOption(Option opt){
        options.add(opt);
    }

	public int getOptionCount() {
		return options.size();
	}
	
	public Option getOption(int i) {
		return (Option)options.get(i);
	}

	public List getOptions() {
		return options;
	}

	public void setOptions(List options) {
		this.options = options;
	}

	/**
	 * Object.clone shares every field, so extensions and options are then replaced by new lists.
	 * Each option is cloned on its own and still points at the original groups and rules.
	 */
	public Object clone() {
		RingtoneType t = null;
		try{
			t = (RingtoneType)super.clone();
		}catch(CloneNotSupportedException ex){
			ex.printStackTrace();
		}
		t.extensions = new LinkedList();
		t.extensions.addAll(extensions);
		
		t.options = new ArrayList();
    	for (Iterator iter2 = options.iterator(); iter2.hasNext();) {
    		Option element2 = (Option) iter2.next();
    		t.options.add(element2.clone());
    	}

    	// Each distinct group among the originals, collected by reference, gets a new group with
    	// the same title. It holds the cloned options found at the same indices, so the copy's
    	// groups never touch the original's.
    	Set theGroups = new HashSet();  
    	for (Iterator iter2 = options.iterator(); iter2.hasNext();) {
    		Option element2 = (Option) iter2.next();
    		if (element2.getGroup() != null){
    			theGroups.add(element2.getGroup());
    		}
    	}
    	
    	int i;
		for (Iterator iter2 = theGroups.iterator(); iter2.hasNext();) {
			Group element = (Group) iter2.next();
			Group newG = new Group(element.getTitle());
			for (i = 0; i < options.size(); i++) {
				if (getOption(i).getGroup() == element){
					t.getOption(i).setGroup(newG);
					newG.add(t.getOption(i));
				}
			}
		}

		// Each copy's rule list is cleared and refilled with rules cloned against the original and
		// copied option lists, so the copy's rules act on the copied options.
		for (i = 0; i < options.size(); i++) {
			List rulesList = ((Option)options.get(i)).getRules();
			(((Option)t.options.get(i))).getRules().clear();
			for (Iterator iter2 = rulesList.iterator(); iter2.hasNext();) {
				Rule element = (Rule) iter2.next();
				((Option)t.options.get(i)).addRule(element.clone(options, t.options));
			}
		}

		return t;
	}
	
	/**
	 * Always true here.
	 */
	public boolean isEnabled(){
		// system type is always enabled
		return true;
	}

	/**
	 * Appends, in list order and with no separator, the text of each used option, followed by the
	 * value when it is a ValueOption. With used option "A" and used value option "B=" holding "5",
	 * the result is "AB=5".
	 */
	public String getCurrentOptions() {
		StringBuffer result = new StringBuffer("");
		for (int j=0; j<getOptionCount(); j++){
			Option opt = getOption(j);
			if (opt.isUsed()){
				result.append(opt.getOption());
				if (opt instanceof ValueOption) {
					result.append(((ValueOption) opt).getOptionValue());
				}
			}
		}
		return result.toString();
	}
}
