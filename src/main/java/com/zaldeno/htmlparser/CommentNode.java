package com.zaldeno.htmlparser;
public class CommentNode extends Node { public CommentNode(Page page) { } public void parse() { } }
