// Stand-in for the message library's net-event field constants (com.sri.emerald.message
// EmeraldNetEventFields). The project's classes implement it but read none of its constants,
// so it is empty here.
package com.sri.emerald.message;

public interface EmeraldNetEventFields
{
}
