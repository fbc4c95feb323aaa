package net.evrabex.artemis;

/**
 * Build flags, like the BuildConfig that Android's build generates. This build is a debug one.
 */
public final class MobiBuildConfig
{
	public static final boolean DEBUG = true;
}
