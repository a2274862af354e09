package valvadex.agent.api.weaving;

// Agent stand-in: marks a class that the agent merges into the loaded class of the same name.
public @interface Weaving {
}
