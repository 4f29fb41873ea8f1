package kd.bos.coderule.api;

/**
 * Stand-in for the host platform's code rule description; callers here only ask whether an entity
 * has one.
 */
public class CodeRuleInfo {
}
