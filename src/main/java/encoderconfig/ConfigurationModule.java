/*
 * An implementation calls register on the given configurable once for each type it covers.
 */
package encoderconfig;

/**
 * A set of encoders registered together, e.g. those of one model's classes.
 */
public interface ConfigurationModule {
    void configure(EncoderConfigurable configurable);
}
