// Stand-in for the host's (SAL) upgrade Message type; the plugin's upgrade task returns none.
package com.atlassian.sal.api.message;

public class Message {
}
