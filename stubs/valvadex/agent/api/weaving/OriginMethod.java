package valvadex.agent.api.weaving;

// Agent stand-in: the weaver replaces each call with a call to the original method's body.
public class OriginMethod {

    public static <T> T call() {
        return null;
    }
}
