package unnamed;

public class StatusReporter extends InsetsBuilderBase {
    public StatusReporter() {}

    @Override
    public void setInsets(int code, InsetsValue msg) {
        // Converts both the type code and the insets to platform form before applying them.
        InsetsBuilderCalls.applyInsets(platformBuilder, InsetTypes.toPlatformType(code), msg.toPlatformInsets());
    }

    public StatusReporter(WindowInsetsWrapper insets) {
        super(insets);
    }
}
