package unnamed;

import java.util.Arrays;

/**
 * A value type. equals and hashCode use the same four fields, so equal results hash alike.
 */
public final class PickResult {
    /**
     * Has no subchannel and an OK status.
     */
    public static final PickResult EMPTY_RESULT = new PickResult(null, null, CallStatus.OK, false);
    public final boolean drop;
    public final TracerFactory streamTracerFactory;
    public final SubchannelHandle subchannel;
    public final CallStatus status;

    public static PickResult withError(CallStatus error) {
        // An error result needs a non-OK status, because an OK status without a subchannel means
        // EMPTY_RESULT.
        Checks.checkArgument(!error.isOk(), "error status shouldn't be OK");
        return new PickResult(null, null, error, false);
    }

    public static PickResult withSubchannel(SubchannelHandle subchannel, ClientTracerFactory streamTracerFactory) {
        // The subchannel is required, and the status is always OK.
        Checks.checkNotNull(subchannel, "subchannel");
        return new PickResult(subchannel, streamTracerFactory, CallStatus.OK, false);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PickResult)) {
            return false;
        }
        PickResult that = (PickResult) other;

        return NullSafe.equal(this.subchannel, that.subchannel)
                && NullSafe.equal(this.status, that.status)
                && NullSafe.equal(this.streamTracerFactory, that.streamTracerFactory)
                && this.drop == that.drop;
    }

    @Override
    public int hashCode() {
        // drop is boxed to a Boolean. Arrays.hashCode counts null elements as 0.
        return Arrays.hashCode(new Object[] {subchannel, status, streamTracerFactory, drop});
    }

    @Override
    public String toString() {
        FieldsStringBuilder helper = ObjectsEqual.toStringHelper(this);
        helper.add(subchannel, "subchannel");
        helper.add(streamTracerFactory, "streamTracerFactory");
        helper.add(status, "status");
        helper.addFlag("drop", drop);
        return helper.toString();
    }

    public PickResult(
            SubchannelHandle subchannel,
            TracerFactory streamTracerFactory,
            CallStatus status,
            boolean drop) {
        this.subchannel = subchannel;
        this.streamTracerFactory = streamTracerFactory;
        // status is the only field the constructor requires to be non-null.
        Checks.checkNotNull(status, "status");
        this.status = status;
        this.drop = drop;
    }
}
