package valvadex.agent.api.weaving;

// Agent stand-in: marks a class that the agent does not weave.
public @interface SkipLoad {
}
