package signconfig;

import android.content.res.Resources;

import app.model2.WorkflowStep;

/**
 * The signing settings the page view fills before signing: whether the flow is sequential and
 * its current step, the field labels, the default font size and density, the check box and radio
 * images, and the cache folder. initialize() marks the settings complete.
 */
public final class SignatureConfig {

    private static final SignatureConfig INSTANCE = new SignatureConfig();

    private int mode;
    private boolean sequential;
    private WorkflowStep currentStep;
    private String signatureLabel;
    private String initialsLabel;
    private String dateLabel;
    private String textLabel;
    private String nameLabel;
    private String companyLabel;
    private String titleLabel;
    private float defaultFontSize;
    private float density;
    private Resources resources;
    private String checkboxEmptyPath;
    private String checkboxCheckedPath;
    private String radioEmptyPath;
    private String radioCheckedPath;
    private String cacheDir;
    private boolean initialized;

    private SignatureConfig() {
    }

    public static SignatureConfig getInstance() {
        return INSTANCE;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isSequential() {
        return sequential;
    }

    public void setSequential(boolean sequential) {
        this.sequential = sequential;
    }

    public WorkflowStep getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(WorkflowStep currentStep) {
        this.currentStep = currentStep;
    }

    public String getSignatureLabel() {
        return signatureLabel;
    }

    public void setSignatureLabel(String signatureLabel) {
        this.signatureLabel = signatureLabel;
    }

    public String getInitialsLabel() {
        return initialsLabel;
    }

    public void setInitialsLabel(String initialsLabel) {
        this.initialsLabel = initialsLabel;
    }

    public String getDateLabel() {
        return dateLabel;
    }

    public void setDateLabel(String dateLabel) {
        this.dateLabel = dateLabel;
    }

    public String getTextLabel() {
        return textLabel;
    }

    public void setTextLabel(String textLabel) {
        this.textLabel = textLabel;
    }

    public String getNameLabel() {
        return nameLabel;
    }

    public void setNameLabel(String nameLabel) {
        this.nameLabel = nameLabel;
    }

    public String getCompanyLabel() {
        return companyLabel;
    }

    public void setCompanyLabel(String companyLabel) {
        this.companyLabel = companyLabel;
    }

    public String getTitleLabel() {
        return titleLabel;
    }

    public void setTitleLabel(String titleLabel) {
        this.titleLabel = titleLabel;
    }

    public float getDefaultFontSize() {
        return defaultFontSize;
    }

    public void setDefaultFontSize(float defaultFontSize) {
        this.defaultFontSize = defaultFontSize;
    }

    public float getDensity() {
        return density;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public Resources getResources() {
        return resources;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public String getCheckboxEmptyPath() {
        return checkboxEmptyPath;
    }

    public void setCheckboxEmptyPath(String checkboxEmptyPath) {
        this.checkboxEmptyPath = checkboxEmptyPath;
    }

    public String getCheckboxCheckedPath() {
        return checkboxCheckedPath;
    }

    public void setCheckboxCheckedPath(String checkboxCheckedPath) {
        this.checkboxCheckedPath = checkboxCheckedPath;
    }

    public String getRadioEmptyPath() {
        return radioEmptyPath;
    }

    public void setRadioEmptyPath(String radioEmptyPath) {
        this.radioEmptyPath = radioEmptyPath;
    }

    public String getRadioCheckedPath() {
        return radioCheckedPath;
    }

    public void setRadioCheckedPath(String radioCheckedPath) {
        this.radioCheckedPath = radioCheckedPath;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    /** Marks the settings complete; the labels and images set before stay in force. */
    public void initialize() {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
