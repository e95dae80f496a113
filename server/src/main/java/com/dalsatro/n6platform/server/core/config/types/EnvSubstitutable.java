package com.dalsatro.n6platform.server.core.config.types;

@FunctionalInterface
public interface EnvSubstitutable
{
	void initEnv(String env);

	// Utility method to handle ${env-uat}
	// uat will resolve to prod and other envs will resolve to uat
	default String substituteEnv(String str, String env)
	{
		// A null str or env throws NullPointerException; e.g. env "dev" turns "db-${env-uat}" into
		// "db-uat".
		String envMinusUat = "uat".equals(env) ? "prod" : "uat";
		str = str.replace("${env-uat}", envMinusUat);
		str = str.replace("${env}", env);
		return str;
	}
}
