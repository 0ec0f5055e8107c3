package com.zaldeno.htmlparser;
public class ScriptValueNode extends Node { public ScriptValueNode(Page page, TagNode tag) { } public void parse() { } }
