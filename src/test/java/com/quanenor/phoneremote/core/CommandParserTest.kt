/*
 * Checks how CommandParser turns JSON text into a ParsedRequest. Arguments that are left out get
 * their defaults, and numbers must be whole numbers within range, not strings or fractions.
 * Malformed JSON and a missing cmd give the error code bad_request, while a name the parser does
 * not know gives unknown_command.
 */
package com.quanenor.phoneremote.core

import org.junit.Assert.assertEquals
import org.junit.Test

class CommandParserTest {
    /**
     * Returns the CommandException's code; if parsing succeeds, casting the null exception throws,
     * so the test fails.
     */
    private fun code(plaintext: String) = runCatching { CommandParser.parse(plaintext) }.exceptionOrNull()
        .let { (it as CommandException).code }

    @Test
    fun defaultsAndLimitsOfTheArguments() {
        assertEquals(ParsedRequest(null, Command.ListAppStats(0, AppStatsPager.DEFAULT_LIMIT)), CommandParser.parse("""{"cmd":"list_app_stats"}"""))
        assertEquals(
            Command.FilesRead("/a/b", 0, CommandParser.MAX_READ),
            CommandParser.parse("""{"id":"x","cmd":"files.read","args":{"path":"/a/b"}}""").command,
        )
        // Limit 80 gives MAX_LIMIT and offset 10000 gives MAX_OFFSET, while 81 is rejected below.
        assertEquals(Command.ListAppStats(AppStatsPager.MAX_OFFSET, AppStatsPager.MAX_LIMIT),
            CommandParser.parse("""{"cmd":"list_app_stats","args":{"offset":10000,"limit":80}}""").command)
        // These fail: a limit over the maximum or zero, a negative offset, a quoted number and a
        // fractional limit; values are not coerced.
        for (args in listOf("""{"limit":81}""", """{"limit":0}""", """{"offset":-1}""", """{"offset":"5"}""", """{"limit":1.5}"""))
            assertEquals(args, "bad_args", code("""{"cmd":"list_app_stats","args":$args}"""))
        // A path is required and must be absolute, and a length of 65537 is over the read limit.
        for (args in listOf("""{}""", """{"path":"rel/x"}""", """{"path":"/x","length":65537}"""))
            assertEquals(args, "bad_args", code("""{"cmd":"files.read","args":$args}"""))
    }

    @Test
    fun malformedAndUnknownCommands() {
        assertEquals("bad_request", code("inte json"))
        assertEquals("bad_request", code("""{"args":{}}"""))
        assertEquals("unknown_command", code("""{"cmd":"reboot"}"""))
    }
}
