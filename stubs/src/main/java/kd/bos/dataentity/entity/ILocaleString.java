package kd.bos.dataentity.entity;

/**
 * Stand-in for the host platform's multi-language text: one value for the current locale.
 */
public interface ILocaleString {

    String getLocaleValue();
}
