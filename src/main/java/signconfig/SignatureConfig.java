/*
 * Keeps one process-wide set of signing settings: callers take the single instance from
 * getInstance(), call the setters, each of which only stores its argument, and then call
 * initialize(). Nothing is checked on set, so a later call replaces the earlier value, and every
 * caller of getInstance() shares the same values.
 */
package signconfig;

import android.content.res.Resources;

import app.model2.WorkflowStep;

/**
 * The signing settings the page view fills before signing: whether the flow is sequential and
 * its current step, the field labels, the default font size and density, the check box and radio
 * images, and the cache folder. initialize() marks the settings complete.
 */
public final class SignatureConfig {

    /**
     * Created eagerly when the class loads; together with the private constructor this makes it
     * the only instance.
     */
    private static final SignatureConfig INSTANCE = new SignatureConfig();

    private boolean sequential;
    private WorkflowStep currentStep;
    private String signatureLabel;
    private String initialsLabel;
    private String dateLabel;
    private String textLabel;
    private String nameLabel;
    private String companyLabel;
    private String titleLabel;
    /**
     * Both floats stay 0 until their setters run, and nothing here replaces a 0 with a default.
     */
    private float defaultFontSize;
    private float density;
    /**
     * Held by reference for as long as the shared instance lives, until setResources is called
     * again.
     */
    private Resources resources;
    private String checkboxEmptyPath;
    private String checkboxCheckedPath;
    private String radioEmptyPath;
    private String radioCheckedPath;
    private String cacheDir;
    /**
     * False until initialize() runs; no method here sets it back to false.
     */
    private boolean initialized;

    private SignatureConfig() {
    }

    public static SignatureConfig getInstance() {
        return INSTANCE;
    }

    public void setSequential(boolean sequential) {
        this.sequential = sequential;
    }

    public void setCurrentStep(WorkflowStep currentStep) {
        this.currentStep = currentStep;
    }

    public void setSignatureLabel(String signatureLabel) {
        this.signatureLabel = signatureLabel;
    }

    public void setInitialsLabel(String initialsLabel) {
        this.initialsLabel = initialsLabel;
    }

    public void setDateLabel(String dateLabel) {
        this.dateLabel = dateLabel;
    }

    public void setTextLabel(String textLabel) {
        this.textLabel = textLabel;
    }

    public void setNameLabel(String nameLabel) {
        this.nameLabel = nameLabel;
    }

    public void setCompanyLabel(String companyLabel) {
        this.companyLabel = companyLabel;
    }

    public void setTitleLabel(String titleLabel) {
        this.titleLabel = titleLabel;
    }

    public void setDefaultFontSize(float defaultFontSize) {
        this.defaultFontSize = defaultFontSize;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public void setCheckboxEmptyPath(String checkboxEmptyPath) {
        this.checkboxEmptyPath = checkboxEmptyPath;
    }

    public void setCheckboxCheckedPath(String checkboxCheckedPath) {
        this.checkboxCheckedPath = checkboxCheckedPath;
    }

    public void setRadioEmptyPath(String radioEmptyPath) {
        this.radioEmptyPath = radioEmptyPath;
    }

    public void setRadioCheckedPath(String radioCheckedPath) {
        this.radioCheckedPath = radioCheckedPath;
    }

    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    /** Marks the settings complete; the labels and images set before stay in force. */
    public void initialize() {
        // Only flips the flag: it does not check that any setter was called, and calling it again
        // changes nothing.
        initialized = true;
    }
}
